import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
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
    public static boolean hideMoreGames = false;
    public static boolean isNokiaN70 = false;
    public static boolean loaded = false;
    public static int sound2Volume = 30;
    /**
     * Starts at -1, below any valid array index, so the first real level always differs from it.
     */
    public static int loadedPackIndex = -1;
    /**
     * Starts at -1, below any valid index, so the first real sound index always differs from it.
     */
    public static int sheetPackIndex = -1;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packEntries;
    public static InputStream dataStream;
    /**
     * cachedPacks, cachedOffsets and cachedCounts are all sized 25, so one index from 0 to 24 fits
     * all three. The cachedPacks and cachedOffsets slots start as null until assigned.
     */
    public static byte[][][] cachedPacks = new byte[25][][];
    public static int[][] cachedOffsets = new int[25][];
    public static int[] cachedCounts = new int[25];
    /**
     * textData, textEnds and textStrings are all sized 8, so one index from 0 to 7 fits all
     * three. Slots start as null.
     */
    public static byte[][] textData = new byte[8][];
    public static short[][] textEnds = new short[8][];
    public static String[][] textStrings = new String[8][];
    /**
     * Captured when the class is initialized, not when the canvas is constructed. The cast keeps
     * only the low 32 bits of the millisecond clock, so the value may be negative. Differences
     * between two such ints stay correct for spans under 2^31 ms, about 24.8 days.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int soundVolume = 50;
    public static int audioMode = 1;
    public static boolean manualLooping = false;
    /**
     * Starts at -1, below any valid index.
     */
    public static int loopingSoundIndex = -1;
    private static boolean musicOn;
    public static byte[][] soundData;
    /**
     * 20 entries, the same length as soundRetention. Reading either array with one index from 0 to 19
     * stays in bounds.
     */
    public static int[] soundPriorities = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
    private static Player music = null;
    /**
     * Starts at -1 while music is null.
     */
    private static int midiIndex = -1;
    public static int[] menuSoundIds = {0, 2};
    public static int[] locationSoundIds = {1, 2, 11, 12, 17};
    /**
     * Equals the first three entries of game23SoundIds; game23SoundIds adds 19 as a fourth.
     */
    public static int[] miniGameSoundIds = {13, 9, 14};
    public static int[] game23SoundIds = {13, 9, 14, 19};
    /**
     * 20 entries, the same length as soundPriorities.
     */
    public static int[] soundRetention = {10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3, 3, 10, 10, 1, 1, 3, 1, 10};
    public static Player[] players = null;
    /**
     * Starts at -1 while players is null.
     */
    public static int currentPlayerIndex = -1;
    public static long elapsedTime = 0L;
    public static int sampledKeys;
    public static int keysPressed;
    public static int keyReleased;
    public static int heldKeys;
    public static int keysToRelease;
    public static int keyIgnoreFrames;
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
    public static int frameCounter;
    public static boolean pauseRequested = false;
    private static boolean forceRedraw = false;
    public Graphics graphics;
    public Thread gameThread = null;
    public static long frameTimeDelta = 0L;
    /**
     * Fixed capacity of 8. Any index of 8 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int[] menuStack = new int[8];
    public static int currentIndex = 0;
    private boolean skipPaint = false;
    public static boolean redrawGameHeader;
    public static boolean updateStateBelow;
    public String title;
    public String hintText;
    public boolean keepLoadingTitle = false;
    public SpriteNode loadingHeaderSprite;
    public boolean hintToggle = false;
    /**
     * Six entries, the same count as keyMasks.
     */
    public static short[] levelMapEntries = {10, 8, 6, 11, 9, 7};
    public static String[] actionKindNames;
    public static String[] levelNames;
    /**
     * Nine slots, all null until assigned. skillLevels also has 9 rows and actorSpawnQueue 9 entries.
     */
    public static String[] characterNames = new String[9];
    public static byte[] argSizes;
    public static String[] dayNames;
    public static String[] serviceNames;
    private static byte[] servicePrices;
    private static byte[] skillBaseValues;
    private static byte[] linkedStatPairs;
    private static String[] statNames;
    public static byte[][] startingStats;
    public static byte[] unitClasses;
    public static byte[] unitRanks;
    public static String[] unitNames;
    public static byte[] unitBonusStats;
    public static short[] unitPrices;
    public static byte[] heroServiceSequences;
    public static byte[] partnerServiceSequences;
    public static String[] mainMenuLabels;
    public static String[] descriptions;
    public static String[] miniGameNames;
    public static String[] difficultyNames;
    public static String[] shopItemNames;
    public static String[] actionNames;
    public static int[] actorSheetIds;
    public static byte[] levelObjectPacks;
    public static byte[] actorPackIds;
    public static int[] partSheetIds;
    public static byte[] partPackIds;
    public static short[] partIconFrames;
    public static byte[] partSlots;
    public static byte[][] startingParts;
    public static short[] itemPrices;
    public static byte[] itemSlots;
    public static short[][][] partFrameRanges;
    public static byte[] partPalettes;
    public static byte[] levelMusicIds;
    public static byte[] homeLevels;
    public static int[] sleepObjectSheetIds;
    public static int[] wardrobeObjectSheetIds;
    public static short[][] baseFrameRanges;
    public static int[] letterTextIds;
    public static byte[][] characterStageData;
    public static boolean soundPromptAnswered;
    private static int bootPhase;
    private static SpriteNode menuSprite;
    public static int bootScreen = 0;
    public static long bootScreenMillis = 0L;
    private static String selectedText;
    private static String[] yesNoLabels;
    private static boolean fullRedraw;
    private static SpriteNode statIconSprite;
    private static SpriteNode unitIconSprite;
    public static SpriteNode mainMenuBanner;
    public static SpriteNode buttonSprite;
    public static SpriteNode arrowSprite;
    private static SpriteNode sharedArrowSprite;
    public static int pictureIndex;
    public static int pictureSlidePhase;
    public static int pictureSlideTimer;
    public static int slideStepX;
    public static int menuPage;
    public static boolean moreGamesVisited;
    public static boolean mainMenuLoaded;
    public static boolean refreshPictureBuffer = false;
    public static boolean paintSlidingPicture = true;
    public static boolean cheatCodeEntered = false;
    public static int comboProgress;
    /**
     * Each mask is a single bit: 2048 = 1 << 11, 4 = 1 << 2, 16 = 1 << 4, 64 = 1 << 6, 256 = 1 <<
     * 8 and 1024 = 1 << 10. Any combination can therefore be OR'd into one int and tested with &
     * without the masks interfering. There are six entries, the same count as levelMapEntries.
     */
    public static int[] keyMasks = {2048, 4, 16, 64, 256, 1024};
    public static boolean keepArrowSprite = false;
    private static SpriteNode closeButton;
    private static SpriteNode[] characterSprites;
    private static int stage;
    public static byte[] actionLevels;
    public static short[] actionDurations;
    public static short[] baseCosts;
    public static byte[][] bonusTable;
    public static short[][] actionPositions;
    public int textPageIndex;
    private static short cursorFrame;
    public static boolean newGoalCompleted;
    /**
     * Four entries each in labelXs and labelYs, paired by index. Final fixes only the reference.
     */
    public static final int[] labelXs = {86, 86, 86, 12};
    public static final int[] labelYs = {78, 78, 78, 152};
    public static int letterSender;
    public static String letterText;
    public static SpriteNode optionsSprite;
    public static int letterScrollY;
    public static int letterMaxScroll;
    public static boolean letterPortraitLoaded;
    public static Image background;
    public static Graphics backBuffer;
    public SpriteNode targetCursor;
    private static boolean inTransition;
    private static SpriteNode notificationIcon;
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
    public int minuteCountdown;
    public static boolean notificationPending;
    public static boolean miniGameWon;
    public static boolean autoPlay;
    public static boolean changed;
    public static boolean winSoundPending;
    public static boolean lossSoundPending;
    public static boolean cancelled;
    public static boolean gameOver;
    public static int difficulty;
    public static int winDialogueId;
    public static int lossDialogueId;
    /**
     * Six bytes, all zero at start.
     */
    public static byte[] miniGameDifficulties = new byte[6];
    public static int appointmentWinDialogueId;
    public static int appointmentLossDialogueId;
    public static int targetLevel;
    public static int levelLoadProgress;
    public static int loaderStep;
    public static int actorHomeX;
    public static int actorHomeY;
    public static int playerStartX;
    public static int playerStartY;
    public static int levelLoadSteps;
    public static int levelLoadPhase;
    public static int levelLoadItem;
    private static boolean messageReady;
    private static boolean canProceed;
    private static boolean actionDone2;
    private static boolean affordChecked;
    private static boolean messageCancelled;
    private static byte actionKind;
    private static short actionCountdown;
    private static int savedHeroX;
    private static int savedHeroY;
    private static SpriteNode animSprite;
    private static int actionEndMinute;
    private static String messageText;
    public static boolean busy;
    public static byte[] actionHeroSequences;
    public static byte[] actionObjectSequences;
    public static byte[] actionObjectEndSequences;
    private static int wakeUpMinute;
    private static boolean showSplash;
    private static byte[] pendingRewards;
    private static byte[] pendingSlots;
    private static short pendingPrice;
    private static byte[][] startingCharLevels;
    private static byte[] portraitSheetIds;
    private static boolean savedObjectFlag;
    public static byte[] currentScript;
    public static boolean eventPending;
    public static int blockDialogueId;
    private static boolean advanceDialogue = false;
    private static int talkPartnerUnit;
    private static int frameTimer;
    /**
     * Fully allocated as 9 rows of 6 bytes, all zero at start. Six is also the length of
     * miniGameDifficulties.
     */
    private static byte[][] skillLevels = new byte[9][6];
    private static int textTimer;
    private static int nextTextY;
    private static short historyPos;
    public static byte[] itemIds;
    public static SpriteNode[] actors;
    public static int talkHeroActor;
    public static int talkPartnerActor;
    public static int animState;
    public static int animFrame;
    public static int serviceEndMinute;
    public static int pendingVeteran;
    private static byte[] choiceIds;
    private static int branchTarget;
    private static String[] choiceValues;
    private static boolean choiceShown;
    private static int menuType;
    private static int backPresses;
    private static boolean leftAligned;
    public static int spawnStep;
    public static int actorSpawnCount = 0;
    public static byte[] actorSpawnQueue = new byte[9];
    public static boolean confirmed;
    public static int miniGameIndex;
    public static boolean levelLoaded;
    public static boolean backRequested;
    public static boolean actionDone;
    public static boolean pendingLoad;
    public static int[] arrivalDialogueIds = new int[7];
    public static boolean fastMode;
    public static boolean levelEventChecked = false;
    public static boolean pendingReset;
    public static boolean goalsListPending;
    public static boolean quitFlag;
    public static boolean choosing;
    public static int periodicLetterMinute;
    public static boolean lowCharLevel;
    public static int notificationDeadline;
    public static boolean repaintNeeded;
    public static int shownCardKind;
    public static int overnightStartMinute;
    public static boolean morningReportPending;
    public static boolean lateNoticeShown;
    public static boolean justResumed;
    public static int lastLetterMinute;
    public static int saveNoticeFrames;
    private static SpriteNode racerSprite;
    public static SpriteNode[] obstacleSprites;
    private static int currentRow;
    private static int nextRow;
    private static SpriteNode backgroundSprite;
    private static SpriteNode leftPanelSprite;
    private static SpriteNode rightPanelSprite;
    private static SpriteNode distanceMarkSprite;
    private static SpriteNode raceMarkerSprite;
    private static int racerX;
    private static int racerY;
    private static int hitCooldown;
    private static boolean needRowRefresh;
    private static int[] obstaclePositions;
    private static int[] nextRowPositions;
    private static int elapsedTicks;
    private static boolean raceResultShown;
    private static boolean raceWon;
    public static int racerLives;
    private static int targetLane;
    private static int targetLaneX;
    private static int raceSpeed;
    private static int roadScrollY;
    private static int travelled;
    private static boolean raceLoaded;
    public static int accelTicks;
    public static boolean inRange;
    public static int raceTimeLeftMillis;
    public static byte[][] obstacleRows;
    public static byte[][] obstacleDeltas;
    public static int obstacleRowCount;
    public static int previousLane;
    public static boolean[] nextRowLaneUsed;
    public static boolean currentRowPassed;
    /**
     * Twelve entries, all multiples of 3: five 3s, four 6s and three 9s. Final does not stop
     * writes to the elements.
     */
    public static final byte[] accelDelays = {3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9};
    /**
     * Four entries, the same count as obstacleHeights.
     */
    public static short[] obstacleWidths = {20, 17, 20, 20};
    public static short[] obstacleHeights = {40, 38, 138, 45};
    /**
     * Two entries, matching finishDistances. 8000 fits in a short, whose maximum is 32767.
     */
    public static short[] levelOffsets = {70, 0};
    public static short[] finishDistances = {8000, 7500};
    /**
     * These are 44 apart, and 44 = 176 / 4. The three values are the quarter lines of the default
     * 176-pixel screenWidth. Final fixes only the reference; the elements can still be written.
     */
    private static final short[] laneCenterXs = {44, 88, 132};
    private static final int[] obstacleSpriteIds = {1, 7, 0, 8};
    public static int bumpedSlot = -1;
    public static int bumpedLaneX = -1;
    public static int bumpTicks = -1;
    /**
     * Seven {x, y} pairs, one row per index, the same count as partnerStartPositions. Final covers only the
     * outer reference; the inner arrays stay writable.
     */
    public static final int[][] heroStartPositions = {{63, 108}, {125, 120}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 136}};
    /**
     * Seven {x, y} pairs. In each row x is greater than in heroStartPositions at the same index; for row
     * 0 the difference is 90 - 63 = 27.
     */
    public static final int[][] partnerStartPositions = {{90, 108}, {150, 120}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 136}};
    /**
     * The steps sum to zero: two +1 and two -1.
     */
    private static final byte[] itemScoreDeltas = {1, 1, -1, -1};
    /**
     * Two entries each in levelSeconds, scoreGoals and levelLengths, so only indices 0 and 1 are
     * valid.
     */
    private static final byte[] levelSeconds = {23, 45};
    private static final int[] scoreGoals = {25, 50};
    private static final int[] levelLengths = {40, 90};
    public static SpriteNode[] laneItemSprites;
    private static SpriteNode lanePlayerSprite;
    private static int penaltyBase;
    private static byte[][] laneMap;
    private static int laneIndex;
    private static int playerY;
    private static int score;
    private static boolean goalReached;
    private static boolean laneGameLoaded;
    private static int hitAnimTimer;
    private static int hitItemLane;
    public static int timeLeftMillis;
    public static int firstVisibleRow;
    public static int moveStartY;
    public static int moveStep;
    public static int laneGamePhase;
    public static int trackPixelsPerSecond;
    public static int lanePartnerActor;
    public static int shownLaneScore;
    public static int shownLaneSeconds;
    private static final int[] catcherLaneXs = {15, 45, 75};
    /**
     * Byte values 10, 15 and 20 fit well within byte range. There are three entries, the same as
     * catcherLaneXs and keypadGapMillis.
     */
    private static final byte[] laneDropDelays = {10, 15, 20};
    private static final byte[] wantedTileCounts = {4, 5};
    /**
     * Pairs with maxDecoyRun by index, and each minimum is not above its maximum: 0 <= 6 and 3 <= 12.
     */
    private static final byte[] minDecoyRun = {0, 3};
    private static final byte[] maxDecoyRun = {6, 12};
    /**
     * Pairs with maxTileHoldTicks by index, and each minimum is not above its maximum: 3 <= 15 and 0 <=
     * 9.
     */
    private static final byte[] minTileHoldTicks = {3, 0};
    private static final byte[] maxTileHoldTicks = {15, 9};
    private static SpriteNode catchTileSprite;
    private static SpriteNode catcherSprite;
    private static SpriteNode barSprite;
    private static int shiftTimer;
    private static int catcherLane;
    private static int playerX;
    private static boolean catchGameWon;
    private static boolean catchGameLoaded;
    /**
     * A byte holds at most 127, so the largest maxTileHoldTicks of 15 fits.
     */
    private static byte tileHoldTicks;
    /**
     * Three entries, the same count as laneDropDelays, keypadGapMillis and catcherLaneXs. Byte range is
     * -128 to 127.
     */
    private static byte[] tileHoldTimer = new byte[3];
    private static byte[] dropDelay = new byte[3];
    /**
     * The first dimension is 3, matching tileHoldTimer, dropDelay and waitingTileTypes. The second is 4,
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
    private static byte[][] fallingTileTypes = new byte[3][4];
    private static byte[] waitingTileTypes = new byte[3];
    private static byte[] wantedTiles;
    private static int remainingBars;
    private static boolean barsDirty;
    private static boolean redraw;
    private static int slotCount;
    private static int decoyTilesLeft;
    private static int catchGamePhase;
    private static int activeSlot;
    private static int[] slotY;
    private static int[] slotVelocity;
    /**
     * Three entries, the same count as keypadGapMillis. The last entry is 0.
     */
    private static int[] scoreThresholds = {7200, 10000, 0};
    /**
     * Three entries, falling by 100 each: 400, 300, 200.
     */
    private static int[] keypadGapMillis = {400, 300, 200};
    public static SpriteNode keypadBackdropSprite;
    public static int keypadGamePhase;
    public static int elapsedRounds;
    public static int cursorY;
    public static int animStep;
    public static boolean canWin;
    public static boolean keypadGameLoaded;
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
    private static int keypadPoints;
    private static int lastStep;
    private static byte[] cellFlags;
    private static int[][] cellGrid;
    private static int[] waveX;
    private static int[] waveY;
    private static int[] waveSpeed;
    private static int[] waveLength;
    private static boolean[] slotLocked;
    private static int keypadTimerMillis;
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
    private static final int[] keypadGridRows = {3, 4};
    /**
     * Blank final. Java requires it to be assigned exactly once during static initialization, and
     * it can never be reassigned later. The array's contents stay writable.
     */
    private static final int[] keypadGridCols;
    private static SpriteNode miniGameTileSprite;
    private static byte[] cellRunKinds;
    private static byte[] padSequence;
    private static boolean[] padLit;
    private static int matchCount;
    private static int roundCount;
    private static boolean memoryGameWon;
    private static boolean memoryGameLoaded;
    public static int memoryGamePhase;
    public static int cursor;
    public static int padTicks;
    public static int lastShownScore;
    public static int lastShownRound;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] cellRunGoals;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] levelSizes;
    private static byte[] cellOffsets;
    private static boolean cellRunWon;
    private static boolean cellRunLoaded;
    private static int lastPassedCell;
    private static int cellLimit;
    public static int cellRunScrollX;
    public static int cellRunPhase;
    public static int hitCellIndex;
    public static int lastShownBonus;
    public static int thresholdLow;
    public static int thresholdHigh;
    public static int raceLoadStep;
    public static int introWait;
    public static int game20LoadStep;
    public static int catchGameLoadStep;
    public static int game22LoadStep;
    public static int game24LoadStep;
    public static byte[] listedPlaces;
    public static SpriteNode[] placeSprites;
    public static boolean placeChosen;
    public static SpriteNode captionBannerSprite;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static byte[] placeMenuOrder;
    public static int cityMapLoadStep;
    private static int gameSetupStep;
    public static int pendingEvent;
    public static int timer;
    public static byte mode;
    public static byte[] pendingSlotChanges;
    public static byte[] pendingLevelChanges;
    public static short pendingMoneyChange;
    public static int listCount;
    public static byte[] statRowCodes;
    public static boolean[] statRowIsGain;
    public static boolean reportLevelCap;
    public static String caption;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String dialogText;
    public static int portraitQueueLength;
    public static byte[] portraitLoadQueue;
    public static int actorQueueLength;
    public static byte[] actorLoadQueue;
    private static SpriteNode speakerPortrait;
    private static SpriteNode[] portraitSprites;
    private static String[] dialogueLines;
    private static int lineIndex;
    private static int boxX;
    private static int dialogueBoxWidth;
    private static int dialogueTextX;
    private static int dialogueWrapWidth;
    private static short[] history;
    private static boolean choiceMode;
    private static int dialogueId;
    public static boolean blockedInput;
    public static boolean redrawTextBox;
    public static short autoAdvanceTicks;
    public static boolean skipRequested;
    public static boolean choiceAccepted;
    public static boolean boxShown;
    public static boolean firstLine;
    public static boolean hasKTag;
    public static int dialogueCharacter;
    public static String[] dialogArgs;
    public static int stepState;
    public static SpriteNode dialogLayer;
    public static int purchaseMode;
    public static int optionCount;
    public static String footer;
    public static int unitToBuy;
    public static boolean inShop;
    public int goToTargetLevel;
    private static String nameText;
    public boolean confirmNewGame = false;
    public boolean confirmQuitGame = false;
    public boolean confirmExitApp = false;
    public boolean menuSoundPending = false;
    public static SpriteNode wardrobeHero;
    public static boolean wardrobeLoaded;
    public static int currentSlot;
    public static boolean reloadItemIcons;
    public static boolean clothesShopLoaded;
    public static int shopMode;
    public static int itemToBuy;
    public static int scriptStep;
    public static int scriptType;
    public static int animTick;
    public static int arrowOffset;
    public static int lastSelection;
    public static int selection;
    private static SpriteNode[] optionBoxes;
    public static boolean gameUrlChosen;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] optionBoxSpriteIds;
    public static boolean[] optionEnabled;
    public static String[] appProperties;
    public static boolean menuActive;
    public static SpriteNode goalsDoneHero;
    public static String message;
    public static int textLimit;
    public static int scrollY;
    public static int textY;
    public static int creditsEndY;
    public static int tickCount;
    private static SpriteNode splashPicture;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int[] actorDrawOrder;
    public static int drawCount;
    public static byte[][][] cellObjects;
    public static byte[][] pathStartWaypoints;
    public static byte[][] pathWaypoints;
    public static SpriteNode[] levelObjects;
    public static int mapCols;
    public static int mapHeight;
    public static int originX;
    public static int originY;
    public static int levelIndex;
    public static byte[] tempBytes;
    public static int readPos;
    public static boolean levelJustLoaded;
    public static int loadGameSlot;
    public static int slotMask;
    private static boolean startLevelMusic;
    private static int roomWallHeight;
    public static boolean rebuildHeroSprite;
    public static boolean characterListDisabled;
    public static int sequenceOverrideCount;
    public static int[] sequenceOverrideSheets;
    public static byte[] sequenceOverrideValues;
    public static byte[] sequenceOverrideSlots;
    public static byte[] sequenceOverrideBasePalettes;
    public static int paletteOverrideCount;
    public static int[] paletteOverrideSheets;
    public static byte[] paletteOverrideValues;
    public static byte[] paletteOverrideSlots;
    public static byte[] paletteOverrideBasePalettes;
    public static int levelTimePeriod;
    public static boolean showAllObjects;
    public static byte[] neighborOffsets;
    public static byte[][] layerEntries;
    public static int layerEntryCount;
    private static int[] colors;
    private static SpriteSheet[] customIcons;
    public static int currentMinute;
    public static int acceptedMinute;
    public static int currentHour;
    public static int currentDay;
    public static short appointmentCount;
    public static byte[][] appointmentCharacterPlace;
    public static int[][] actionTable;
    public static int appointmentsDoneMask;
    public static byte actionActive;
    public static byte actionTarget;
    public static byte actionIndex;
    public static byte actionStep;
    public static int meetingMinute;
    public static int reminderMinute;
    public static int lastEnd;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    public static final int[] cosTable;
    public static SpriteNode hudWidget;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static boolean muteSelectClick;
    public static int scrollOffset;
    public static int[] cursorPositions;
    public static int[] lastCursor;
    public static int[] savedSelections;
    public static int[] savedModes;
    public static int[] savedScrollOffsets;
    public static int stackTop;
    public static int[] pauseSavedCursors;
    public static int[] pauseSavedTypes;
    public static int pauseMenuDepth;
    public static boolean freshMainMenu;
    public static String titleText;
    public static String[] choiceLabels;
    public String[] dotLabels;
    public static boolean needsRedraw;
    public static boolean clockChanged;
    public static boolean dayChanged;
    public static boolean moneyChanged;
    public static int lastShownMinute;
    public static int lastShownDay;
    public static short lastShownMoney;
    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;
    private static SpriteNode boldFont;
    private static SpriteNode minusFont;
    private static SpriteNode plusFont;
    private static SpriteNode titleFont;
    private static short[] playerStats;
    private static short playerMoney;
    private static byte[] unlockedPlaces;
    private static byte[] achievements;
    private static byte[] charLevel;
    private static int[] lastContactMinutes;
    private static byte[] lastLevelDrops;
    public static int purchasedMask;
    public static int sleepCount;
    public static int cappedCharacter;
    private static boolean playedFromMenu;
    public static int[][] pendingQueue;
    public static int pendingItems;
    public static int choice;
    public static byte sectionTotal;
    public static byte defaultStage;
    public static int[][] sectionGoalTexts;
    public static byte[][][] sectionGoals;
    public static byte[][] sectionPairs;
    public static int[] sectionDialogueIds;
    public static byte[] sectionEndTypes;
    public static byte[] sectionEndDelays;
    public static byte[][] sectionUnlockedPlaces;
    public static byte currentSection;
    public static boolean[] goalsDone;
    public static boolean sectionEndTriggered;
    public static int sectionEndMinute;
    public static boolean allSectionsDone;
    public static byte[][] equippedItems;
    public static int ownedClothesMask;
    public static short[][] iconPixels;
    public static int[] iconWidths;
    public static int[] iconHeights;
    private static int fadeHeight;
    private static int fadeCurrent;
    private static int fadeTicks;
    private static boolean fadeToBlack;
    private static boolean fadeActive;
    public static int[] rowOffsets;
    public static byte[] dirOffsets;
    public static SpriteNode[] actorSprites;
    public static int[] actorFlags;
    public static int[] pairedActor;
    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorTargetX;
    public static int[] actorTargetY;
    public static int[] actorMoveStep;
    public static int[] actorVelocityX;
    public static int[] actorVelocityY;
    public static int[] arrivalSequence;
    public static int[] unitTalkDialogue;
    public static byte[] unitTalkAppointment;
    public static byte[][] timetablePlaces;
    public static boolean[] actorFrozen;
    public static int[] seekStartLevel;
    private static int[] lastTarget;
    private static int[] actorWaypoint;
    private static int[] actorTimer;
    private static int[] actorDeltaX;
    private static int[] actorDeltaY;
    private static int[] actorPath;
    public static int[] unitLeaveMinute;
    private static int[] savedActorX;
    private static int[] savedActorY;
    private static int[] savedActorFlags;
    private static int[] animStates;
    private static boolean[] actorStateSaved;
    public static int phase;
    public static boolean gamePaused;
    public static int animCounter;
    public static int delayCounter;
    public static int[] unitModes;
    /**
     * The bounds that SpriteNode.addClip clamps clip rectangles to: the whole 176x208 screen.
     */
    public static int clipMinX = 0;
    public static int clipMinY = 0;
    public static int clipMaxX = 176;
    public static int clipMaxY = 208;

    static {
        int[] tossIds = {5, 6};
        keypadGridCols = new int[]{3, 3};
        cellRunGoals = new int[]{8, 10};
        levelSizes = new int[]{45, 40};
        spriteXs = new short[]{81, 66, 84, 8, 146, 64, 141};
        spriteYs = new short[]{88, 46, 110, 62, 135, 78, 75};
        placeMenuOrder = new byte[]{3, 1, 5, 0, 2, 6, 4};
        reportLevelCap = true;
        portraitLoadQueue = new byte[4];
        actorLoadQueue = new byte[4];
        portraitSprites = new SpriteNode[9];
        dialogueLines = null;
        lineIndex = 0;
        boxX = 0;
        dialogueBoxWidth = 176;
        dialogueTextX = 8;
        dialogueWrapWidth = 172;
        blockedInput = false;
        redrawTextBox = true;
        autoAdvanceTicks = -1;
        skipRequested = false;
        optionBoxSpriteIds = new int[]{0, 1, 2};
        Font.getFont(0, 1, 16);
        Font.getFont(0, 0, 8);
        sequenceOverrideSheets = new int[5];
        sequenceOverrideValues = new byte[5];
        sequenceOverrideSlots = new byte[5];
        sequenceOverrideBasePalettes = new byte[5];
        paletteOverrideSheets = new int[5];
        paletteOverrideValues = new byte[5];
        paletteOverrideSlots = new byte[5];
        paletteOverrideBasePalettes = new byte[5];
        // Eight (dx, dy) pairs going clockwise from up: (0,-1), (1,-1), (1,0), (1,1), (0,1),
        // (-1,1), (-1,0), (-1,-1).
        neighborOffsets = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
        layerEntries = new byte[5][3];
        colors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
        customIcons = new SpriteSheet[3];
        appointmentCount = 0;
        // The index is the angle in degrees. Index 60 holds 2048, half of 4096.
        cosTable = new int[]{4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956,
                3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474,
                3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
                2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666,
                1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357,
                286, 214, 143, 71, 0};
        scrollUp = false;
        scrollDown = false;
        muteSelectClick = false;
        cursorPositions = new int[8];
        lastCursor = new int[8];
        savedSelections = new int[8];
        savedModes = new int[8];
        savedScrollOffsets = new int[8];
        stackTop = 0;
        pauseSavedCursors = new int[8];
        pauseSavedTypes = new int[8];
        pauseMenuDepth = 0;
        freshMainMenu = true;
        playerStats = new short[4];
        unlockedPlaces = new byte[7];
        achievements = new byte[6];
        charLevel = new byte[9];
        lastContactMinutes = new int[9];
        lastLevelDrops = new byte[9];
        playedFromMenu = false;
        pendingQueue = new int[10][];
        // Four (dx, dy) pairs: (1,0), (0,-1), (-1,0), (0,1).
        rowOffsets = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
        dirOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, -80, -80, 0, 0, 80, 80, 80, 80, -80, -80, -80, -80, 80};
        actorSprites = new SpriteNode[9];
        actorFlags = new int[9];
        pairedActor = new int[9];
        actorX = new int[9];
        actorY = new int[9];
        actorTargetX = new int[9];
        actorTargetY = new int[9];
        actorMoveStep = new int[9];
        actorVelocityX = new int[9];
        actorVelocityY = new int[9];
        arrivalSequence = new int[9];
        unitTalkDialogue = new int[9];
        unitTalkAppointment = new byte[9];
        timetablePlaces = new byte[9][];
        actorFrozen = new boolean[9];
        seekStartLevel = new int[9];
        lastTarget = new int[9];
        actorWaypoint = new int[9];
        actorTimer = new int[9];
        actorDeltaX = new int[9];
        actorDeltaY = new int[9];
        actorPath = new int[9];
        unitLeaveMinute = new int[9];
        savedActorX = new int[9];
        savedActorY = new int[9];
        savedActorFlags = new int[9];
        animStates = new int[9];
        actorStateSaved = new boolean[9];
        unitModes = new int[9];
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
        } catch (Exception e) {}
        if (platform == null) {
            return;
        }
        // The longer model prefixes are tested inside the shorter ones, so "Nokia6600/3..." still
        // gets the Nokia6600 settings.
        if (platform.startsWith("Nokia6600")) {
            if (platform.startsWith("Nokia6600/3")) {
                hideMoreGames = true;
            }
            audioMode = 1;
            manualLooping = false;
            soundVolume = 70;
            return;
        }
        if (platform.startsWith("Nokia7610")) {
            audioMode = 1;
            manualLooping = false;
            soundVolume = 80;
            return;
        }
        if (platform.startsWith("Nokia6670")) {
            audioMode = 1;
            manualLooping = false;
            soundVolume = 80;
            // Other Nokia6670 variants skip this return and keep the settings above.
            if (platform.startsWith("Nokia6670/4")) {
                loaded = true;
                sound2Volume = 50;
                return;
            }
        } else {
            if (platform.startsWith("Nokia6630")) {
                audioMode = 1;
                manualLooping = false;
                soundVolume = 70;
                return;
            }
            if (platform.startsWith("Nokia6680")) {
                audioMode = 1;
                manualLooping = false;
                soundVolume = 70;
                return;
            }
            if (platform.startsWith("NokiaN70")) {
                audioMode = 1;
                manualLooping = true;
                soundVolume = 40;
                isNokiaN70 = true;
                return;
            }
            if (platform.startsWith("NokiaN91")) {
                audioMode = 0;
                soundVolume = 40;
                return;
            }
            // Unknown platforms keep the default volume of 50. When the property is missing, every
            // default stays.
            audioMode = 1;
            manualLooping = false;
        }
    }

    public final void resetStats() {
        // Starts at 1, so stats[0] survives a reset.
        for (int i = 1; i < 7; i++) {
            arrivalDialogueIds[i] = 0;
        }
        resetStack(0);
    }

    // Loads the resource pack "/a", "/b", ... into memory, or takes it from the cache
    private static void loadPack(int packIndex, boolean keep) {
        loadedPackIndex = packIndex;
        sheetPackIndex = packIndex;
        if (cachedPacks[packIndex] != null) {
            packEntries = cachedPacks[packIndex];
            packOffsets = cachedOffsets[packIndex];
            packEntryCount = cachedCounts[packIndex];
            return;
        }
        String path = new StringBuffer().append("/").append(String.valueOf((char) (97 + packIndex))).toString();
        closeStream();
        try {
            dataStream = "".getClass().getResourceAsStream(path);
            // The pack header is little-endian: a two-byte entry count, then one four-byte start
            // offset per entry. Entry i spans offsets[i] to offsets[i+1], so the last offset only
            // marks the end and only count - 1 entries carry data.
            packEntryCount = dataStream.read() & 0xff;
            packEntryCount += (dataStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int entryIndex = 0; entryIndex < packEntryCount; entryIndex++) {
                packOffsets[entryIndex] = dataStream.read() & 0xff;
                packOffsets[entryIndex] += (dataStream.read() & 0xff) << 8;
                packOffsets[entryIndex] += (dataStream.read() & 0xff) << 16;
                packOffsets[entryIndex] += (dataStream.read() & 0xff) << 24;
            }
            packEntries = new byte[packEntryCount][];
            for (int entryIndex = 0; entryIndex < packEntryCount - 1; entryIndex++) {
                int size;
                if ((size = packOffsets[entryIndex + 1] - packOffsets[entryIndex]) > 0) {
                    packEntries[entryIndex] = new byte[size];
                    for (int pos = 0; pos < size; pos++) {
                        packEntries[entryIndex][pos] = (byte) dataStream.read();
                    }
                }
            }
            // The pack is cached only after a full read. If reading fails, nothing is cached,
            // entry fields may stay partly set, and the next call reads the file again.
            cachedPacks[packIndex] = packEntries;
            cachedOffsets[packIndex] = packOffsets;
            cachedCounts[packIndex] = packEntryCount;
            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (Exception e) {}
        System.gc();
    }

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static byte[] getEntry(int index) {
        byte[] entry = null;
        // Valid indices run from 0 to packEntryCount - 2, because the last offset only closes the
        // previous entry. An entry of zero size gives null.
        if (index >= 0 && index < packEntryCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packEntries != null) {
                entry = packEntries[index];
            }
            return entry;
        }
        return null;
    }

    private static void loadText(int group, byte[] text, byte[] offsets) {
        textData[group] = text;
        if (offsets == null) {
            indexText(group);
            return;
        }
        // The offset table is a two-byte little-endian count followed by one two-byte
        // little-endian end offset per string, in the same format indexText builds.
        int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
        textEnds[group] = new short[count];
        for (int i = 0; i < count; i++) {
            textEnds[group][i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
        }
        textStrings[group] = new String[count];
        for (int i = 0; i < count; i++) {
            textStrings[group][i] = readString(group, i);
        }
    }

    private static void unloadText(int group) {
        textEnds[group] = null;
        textData[group] = null;
        textStrings[group] = null;
        System.gc();
    }

    // Builds the string end offsets from the zero bytes that separate the strings
    private static void indexText(int group) {
        int length = textData[group].length;
        int count = 0;
        // Bytes after the last zero get no offset, so unterminated trailing text is never
        // readable.
        for (int i = 0; i < length; i++) {
            if (textData[group][i] == 0) {
                count++;
            }
        }
        textEnds[group] = new short[count];
        int i = 0;
        for (int j = 0; j < length; j++) {
            if (textData[group][j] == 0) {
                textEnds[group][i++] = (short) (j + 1);
            }
        }
    }

    private static String readString(int group, int index) {
        // Groups outside 0 to 7, groups not loaded and out-of-range indices all give an empty
        // string.
        if (group >= 0 && group < 8 && textData[group] != null) {
            if (index >= 0 && index < textEnds[group].length) {
                // Each offset is the position just past a string's zero terminator, so a string
                // starts at the previous offset. The length drops that terminator. For "ab\0c\0"
                // the offsets are 3 and 5, so string 0 is begin 0, length 2 ("ab") and string 1 is
                // begin 3, length 1 ("c").
                int begin = index == 0 ? 0 : textEnds[group][index - 1] & 0xffff;
                int len;
                if ((len = (textEnds[group][index] & 0xffff) - begin - 1) == 0) {
                    return "";
                }
                return new String(textData[group], begin, len).replace('^', '"');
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
        for (int i = 0; i < 20; i++) {
            soundData[i] = getEntry(i);
        }
        closeStream();
        // Players are pooled only in mode 1. In mode 0 players stays null, so the pool
        // methods must not run there.
        if (audioMode == 1) {
            players = new Player[20];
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
        } catch (Exception e) {}
        return player;
    }

    private static void prepareMusic(int index) {
        if (!musicOn) {
            return;
        }
        int music = index;
        if (index != -1) {
            // Asking again for the music that is already loaded only stops it and keeps the
            // prefetched player.
            if (midiIndex == music && GameCanvas.music != null) {
                try {
                    GameCanvas.music.stop();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            try {
                // In mode 0 this closes the music player and sets it to null, so the next check
                // always creates a new one.
                stopAudio();
                if (GameCanvas.music == null) {
                    GameCanvas.music = createMusicPlayer(music);
                    GameCanvas.music.realize();
                    GameCanvas.music.prefetch();
                    int volume = soundVolume;
                    if (loaded && index == 2) {
                        volume = sound2Volume;
                    }
                    ((VolumeControl) GameCanvas.music.getControl("VolumeControl")).setLevel(volume);
                    midiIndex = music;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        stopAudio();
    }

    private static void playMusic(int index, boolean loop) {
        if (musicOn && index != -1) {
            int priority = soundPriorities[index];
            int currentPriority = 100;
            boolean playing = false;
            if (music != null && music.getState() == Player.STARTED) {
                playing = true;
            }
            // When nothing is playing, the last music no longer counts, so any sound may start and
            // prepareMusic builds a fresh player.
            if (!playing) {
                midiIndex = -1;
            }
            if (midiIndex >= 0) {
                currentPriority = soundPriorities[midiIndex];
            }
            // A lower priority value wins. A new sound interrupts only with a strictly smaller
            // value, or when it is sound 13. A sound that is already current is never restarted.
            if (priority >= currentPriority && index != 13 || midiIndex == index) {
                return;
            }
            try {
                prepareMusic(index);
                if (music != null) {
                    // A loop count of -1 repeats without end.
                    music.setLoopCount(loop ? -1 : 1);
                    music.start();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void closeMusic() {
        try {
            if (music != null) {
                music.stop();
                music.close();
            }
            music = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void releaseSound(int index) {
        if (players[index] != null) {
            try {
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
                System.gc();
                return;
            } catch (Exception e) {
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
        } catch (Exception e) {}
        return player;
    }

    private static void preloadSounds(int[] indices) {
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                if (indices[i] >= 0 && indices[i] < 20 && players[indices[i]] == null) {
                    players[indices[i]] = createSoundPlayer(indices[i]);
                }
            }
        }
    }

    // Creates a player, first releasing the least kept one when six are loaded
    private static void allocateSound(int index) {
        int unused = 0;
        int loaded = 0;
        for (int i = 0; i < 20; i++) {
            if (players[i] != null) {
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
            for (int j = 0; j < 20; j++) {
                if (players[j] != null && soundRetention[j] < lowest) {
                    lowest = soundRetention[j];
                    victim = j;
                }
            }
            releaseSound(victim);
        }
        players[index] = createSoundPlayer(index);
    }

    private static void playSound(int index, boolean loop) {
        if (musicOn && index != -1) {
            boolean playing = false;
            if (currentPlayerIndex >= 0 && currentPlayerIndex < 20 && players[currentPlayerIndex] != null
                    && (players[currentPlayerIndex].getState() == Player.STARTED || manualLooping && loopingSoundIndex == currentPlayerIndex)) {
                playing = true;
            }
            // The same priority rule as playMusic. Here a sound counts as playing also while it is
            // the manually looped one, even between restarts.
            if (playing && (soundPriorities[index] >= soundPriorities[currentPlayerIndex] && index != 13 || currentPlayerIndex == index)) {
                return;
            }
            // The current sound is stopped before allocating, because allocation may release
            // players, including this one.
            stopSound();
            if (players[index] == null) {
                allocateSound(index);
            }
            try {
                // Players are reused between plays, so each play rewinds to the start.
                players[index].setMediaTime(0L);
                int volume = soundVolume;
                if (loaded && index == 2) {
                    volume = sound2Volume;
                }
                ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(volume);
                // In manual loop mode the loop count is never set. updateLooping restarts the
                // sound instead, and a non-looping sound keeps whatever loop count its player
                // already has.
                if (manualLooping) {
                    if (loop) {
                        loopingSoundIndex = index;
                    }
                } else {
                    players[index].setLoopCount(loop ? -1 : 1);
                }
                players[index].start();
                currentPlayerIndex = index;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSound() {
        if (currentPlayerIndex >= 0 && currentPlayerIndex < 20
                && (players[currentPlayerIndex] != null && players[currentPlayerIndex].getState() == Player.STARTED
                || manualLooping && loopingSoundIndex == currentPlayerIndex)) {
            try {
                players[currentPlayerIndex].stop();
            } catch (Exception e) {}
            // loopingSoundIndex is cleared only in manual loop mode, since only that mode sets it.
            if (manualLooping) {
                loopingSoundIndex = -1;
            }
        }
    }

    // Restarts the looping sound once it has stopped, checked at most every 500 ms
    private static void updateLooping() {
        long currentTimeMillis;
        // Runs only while a sound is marked as looping, and checks at most once every 500 ms, so a
        // restart can come up to half a second late.
        if (loopingSoundIndex != -1 && (currentTimeMillis = System.currentTimeMillis()) - elapsedTime > 500L) {
            elapsedTime = currentTimeMillis;
            if (players[loopingSoundIndex] != null && players[loopingSoundIndex].getState() != Player.STARTED) {
                try {
                    players[loopingSoundIndex].setMediaTime(0L);
                    ((VolumeControl) players[loopingSoundIndex].getControl("VolumeControl")).setLevel(soundVolume);
                    players[loopingSoundIndex].start();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    private static void playEffect(int index, boolean flag) {
        playAudio(index, flag, false);
    }

    private static void playAudio(int index, boolean flag, boolean loop) {
        switch (audioMode) {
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
        switch (audioMode) {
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
        switch (audioMode) {
            case 0:
                closeMusic();
                break;
            case 1:
                // All 20 slots are released, and the pool array is kept for reuse.
                for (int i = 0; i < 20; i++) {
                    releaseSound(i);
                }
                break;
            default:
                // Unknown modes return without a garbage collection.
                return;
        }
        System.gc();
    }

    private static void clearKeys() {
        sampledKeys = 0;
        keysPressed = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        // While input is locked, presses and repeats are dropped, but releases are still recorded.
        if (keyIgnoreFrames > 0) {
            return;
        }
        // The mask is assigned, not added, so only the most recent press is held.
        heldKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (keyIgnoreFrames > 0) {
            return;
        }
        heldKeys = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // A latched key is cleared right away. Any other key is collected in keysToRelease for
        // later handling.
        if ((sampledKeys & mask) != 0) {
            heldKeys &= ~mask;
            return;
        }
        keysToRelease |= mask;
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
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) readUnsignedByte(data, pos[0]++);
        }
        return result;
    }

	private static int[] readIntArray(byte[] data, int[] offset) {
		// The count is one unsigned byte (0 to 255), followed by 4 bytes per int. offset is
		// advanced in place.
		int[] result = new int[readUnsignedByte(data, offset[0]++)];
		for (int i = 0; i < result.length; i++) {
			result[i] = readInt(data, offset[0]);
			offset[0] += 4;
		}
		return result;
	}

	/**
	 * Strings are taken from consecutive ids starting at offset[0], and offset[0] is moved past
	 * them.
	 */
	private static String[] readStringArray(int id, int[] offset, int count) {
		String[] result = new String[count];
		for (int i = 0; i < result.length; i++)
			result[i] = getText(id, offset[0] + i);
		offset[0] += count;
		return result;
	}

	private static void drawIndexedImage() {

		int imgY = 0;
		byte[] data = getEntry(2);

		// Page 2 header layout: byte 0 is width minus 1, byte 1 is height minus 1, byte 2 is bits
		// per pixel, byte 3 is unused, byte 4 is palette size minus 1, and RGB triples start at
		// byte 5.
		int img_w = (data[0] & 255) + 1;
		int img_h = (data[1] & 255) + 1;
		byte trueColorToAlpha = data[2];

		int colorPaletteA = (data[4] & 255) + 1;
		byte[] bcolorPaletteB = new byte[colorPaletteA * 3];
		System.arraycopy(data, 5, bcolorPaletteB, 0, bcolorPaletteB.length);
		int imgShift = 5 + bcolorPaletteB.length;

		short[] bbColorArrayB = new short[colorPaletteA];
		int loopShiftB = 0;
		int loopB = 0;

		while (loopB < colorPaletteA) {
			// Each palette entry packs into 16 bits: 0xF in the top nibble, then the high nibble
			// of red, green and blue. For example, (0xAB, 0xCD, 0xEF) becomes 0xFACE.
			bbColorArrayB[loopB] =
					(short) (0xf000 | // 透明
							(
									((bcolorPaletteB[loopShiftB + 0] & 0xf0) << 4)
											| ((bcolorPaletteB[loopShiftB + 1] & 0xf0) << 0)
											| ((bcolorPaletteB[loopShiftB + 2] & 0xf0) >> 4)));

			loopB++;
			loopShiftB += 3;
		}

		DirectGraphics g = DirectUtils.getDirectGraphics(backBuffer);

		loopB = 0;
		// Row length in bytes follows the pixel depth. A 176-pixel row takes 176 bytes at 8 bits
		// and 88 bytes at 4 bits.
		byte[] rowBytes = new byte[img_w * trueColorToAlpha / 8];
		short[] pixels = new short[img_w];

		// Only the first 208 rows are read and drawn, which is the screen height. Any rows after
		// that are left unread.
		int maxI = Math.min(208, img_h);

		while (loopB < maxI) {

			System.arraycopy(data, imgShift, rowBytes, 0, rowBytes.length);
			imgShift += rowBytes.length;

			int lineT = 0;

			loopShiftB = 0;


			// 转换整行的屏显像素
			while (loopShiftB < img_w) {
				// A depth of exactly 8 means one palette index per byte. Any other value is
				// treated as two 4-bit indices per byte.
				if (trueColorToAlpha == 8) {
					pixels[loopShiftB] = bbColorArrayB[rowBytes[lineT++] & 0xff];
					loopShiftB++;
					continue;
				}
				// two 4-bit palette indices per byte, high nibble first
				imgY = rowBytes[lineT++] & 0xff;
				pixels[loopShiftB++] = bbColorArrayB[imgY >> 4 & 0xf];
				pixels[loopShiftB++] = bbColorArrayB[0xf & imgY];
			}

			// 本行贴图
			g.drawPixels(pixels, false, 0, img_w, 0, loopB, img_w, 1, 0, 444);
			loopB++;
		}
	}

	public final void showNotify() {
		// Only one game thread is ever started. Later show events just clear the hidden flag.
		if (gameThread == null) {

			gameThread = new Thread(this);
			gameThread.start();
		}
		this.paused = false;
		forceRedraw = true;
	}

	public final void hideNotify() {
		this.paused = true;
		// Leaving the screen in the middle of these states (or their listed steps) asks for a
		// pause. States 23, 53, 62, 58 and 42 instead mark their stack slot in cursorPositions.
		if (menuStack[currentIndex] == 9 || menuStack[currentIndex] == 25 || menuStack[currentIndex] == 26 && animState != 0 || menuStack[currentIndex] == 23 && keypadGamePhase != 4 && keypadGamePhase != 3 || menuStack[currentIndex] == 19 && !raceResultShown || menuStack[currentIndex] == 20 && laneGamePhase != 2 || menuStack[currentIndex] == 21 && catchGamePhase != 3 && catchGamePhase != 4 || menuStack[currentIndex] == 22 && memoryGamePhase != 5 || menuStack[currentIndex] == 24 && cellRunPhase != 2 || menuStack[currentIndex] == 8)
			pauseRequested = true;
		if (menuStack[currentIndex] == 23 && keypadGamePhase == 4)
			cursorPositions[currentIndex] = 1;
		if (menuStack[currentIndex] == 53 && purchaseMode == 1)
			cursorPositions[currentIndex] = 1;
		if (menuStack[currentIndex] == 62 && shopMode == 1)
			cursorPositions[currentIndex] = 1;
		if (menuStack[currentIndex] == 58 || menuStack[currentIndex] == 42)
			cursorPositions[currentIndex] = 1;
		clearKeys();
		stopAudio();
		// Key state is wiped so that a key held while hidden does not count as a press after the
		// return.
		keyIgnoreFrames = 1;
		sampledKeys = 0;
		keysPressed = 0;
		heldKeys = 0;
	}

	public final void paint(Graphics g) {
		// The painting flag stops a re-entrant paint from running a second update and key sample
		// inside the same frame.
		if (!painting) {
			painting = true;
			if (paused) {
				painting = false;
				return;
			}
			// The first paint after showNotify sends resume (phase 4) to the top state and forces
			// a full loading-screen redraw.
			if (forceRedraw) {
				dispatchState(currentIndex, 4);
				forceRedraw = false;
				fullRedraw = true;
			}
			frameCounter++;
			// keys that went down / up since the previous frame
			keysPressed = ~sampledKeys & heldKeys;
			keyReleased = sampledKeys & ~heldKeys;
			// Example: sampledKeys 0b0110 and heldKeys 0b0011 give pressed 0b0001 and released
			// 0b0100. Saving heldKeys here makes each press last exactly one frame.
			sampledKeys = heldKeys;
			// The sprite list is kept only when state 27 or 75 is on top at depth 2 or more and
			// directly above one of states 19 to 24. In every other case it is cleared before the
			// update.
			if (currentIndex <= 1 || (menuStack[currentIndex] != 27 && menuStack[currentIndex] != 75) || (menuStack[currentIndex - 1] != 20 && menuStack[currentIndex - 1] != 22 && menuStack[currentIndex - 1] != 19 && menuStack[currentIndex - 1] != 21 && menuStack[currentIndex - 1] != 24 && menuStack[currentIndex - 1] != 23)) {
				SpriteNode.clearHead();
			}


			dispatchState(currentIndex, 0);

			graphics = g;
			DirectUtils.getDirectGraphics(graphics);

			if (graphics == null) {
				skipPaint = true;
			}

			// A push, pop or replace during the update sets skipPaint. The new state then gets its
			// update phase before its first paint.
			if (skipPaint) {
				skipPaint = false;

			} else {
				dispatchState(currentIndex, 1);
			}

			// Bits in keysToRelease are removed from the held keys only after the frame has used
			// them.
			if (keysToRelease != 0) {
				heldKeys &= ~keysToRelease;
			}
			keysToRelease = 0;
			painting = false;
		}
	}

	private static void loadIntroScreen() {
		// The image is 238 pixels tall, but drawing is clipped to the 176x208 screen area.
		background = Image.createImage(176, 238);
		backBuffer = background.getGraphics();


		backBuffer.setClip(0, 0, 176, 208);
		backBuffer.clipRect(0, 0, background.getWidth(), background.getHeight());

		backBuffer.setColor(0);
		backBuffer.fillRect(0, 0, background.getWidth(), background.getHeight());


		loadPack(1, true);


		menuSprite = new SpriteNode(0);
		// (88, 104) is the centre of the 176x208 screen.
		menuSprite.posX = 88;
		menuSprite.posY = 104;
		menuSprite.setSequence(0);
		menuSprite.update();
		menuSprite.drawClipped(backBuffer);

		// The sprite is drawn once into the back buffer and released right away.
		if (menuSprite != null) {
			menuSprite.release();
			menuSprite = null;
		}

	}

	public final void run() {
		running = true;
		long l = 0L;

		loadIntroScreen();

		while ((this.running) && (!gameUrlChosen)) {
			// Any exception thrown by a frame is swallowed so the loop keeps running.
			try {
				if (this.paused) {
					continue;
				}

				if (keyIgnoreFrames > 0) {
					keyIgnoreFrames--;
				}

				l = System.currentTimeMillis();
				if (isNokiaN70) {
					try {
						Thread.sleep(30L);
					} catch (Exception ex) {
					}
				}

				repaint();
				serviceRepaints();

				// hold each frame for at least 71 ms
				long elapsed;
				// The elapsed >= 0 test ends the wait early if the clock steps backwards, so the wait
				// cannot hang.
				do {
					elapsed = System.currentTimeMillis() - l;
					// 请求释放当前线程执行，优先级与线程相同，或者更高
					Thread.yield();
				} while ((elapsed >= 0L) && (elapsed < 71L));

				// frameTimeDelta includes the update, the paint and the wait, so it is at least 71 ms
				// unless the clock jumps.
				frameTimeDelta = System.currentTimeMillis() - l;

				if (manualLooping) {
					updateLooping();
				}
			} catch (Exception ex) {
			}
		}

		// Options are saved before the game. A failure in either save still lets the app be
		// destroyed.
		try {

			saveOptions();
			saveGame();
		} catch (Exception ex) {
		}

		try {

			GloftOC.midlet.destroyApp(true);
		} catch (Exception ex) {
		}
	}

	// linear congruential generator, result in [min, max]
	private static int randomInt(int min, int max) {
		// LCG step. Overflow wraps modulo 2^32 by design.
		randomSeed = randomSeed * 1664525 + 1013904223;
		// The unsigned shift keeps 16 bits (0 to 65535), so the value is never negative. max must
		// be at least min, or the divisor becomes zero or negative. Example: randomInt(0, 14)
		// returns (seed >>> 16) % 15.
		return (randomSeed >>> 16) % (max - min + 1) + min;
	}

	// phase: 0 update, 1 paint, 2 enter, 3 leave, 4 resume
	private void dispatchState(int index, int phase) {
		// Slot 0 of the stack is never dispatched. Indices above the top are ignored, and so are
		// state ids with no case.
		if (index <= 0 || index > currentIndex) {
			return;
		}
		switch (menuStack[index]) {

			case 0:
				handleBoot(phase);
				break;

			case 1:
				handleMainMenu(phase, index);
				break;

			case 4:
				handleHelpPages(phase, index);
				break;

			case 5:
				handleScrollList(phase, index);
				break;

			case 6:
				handleGameSession(phase, index);
				break;

			case 8:
				handleCityMap(phase, index);
				break;

			case 9:
				handleLocationView(phase, index);
				break;

			case 10:
				handleLocationLoading(phase, index);
				break;

			case 11:
				handlePortraitLoading(phase, index);
				break;

			case 12:
				handleActorPlacement(phase, index);
				break;

			case 13:
				runRacingGameLoadStep(phase);
				break;

			case 14:
				runLaneGameLoadStep(phase);
				break;

			case 15:
				runCatchGameLoadStep(phase);
				break;

			case 16:
				runGame23LoadStep(phase);
				break;

			case 17:
				runGame22LoadStep(phase);
				break;

			case 18:
				runGame24LoadStep(phase);
				break;

			case 19:
				runRacingGame(phase, index);
				break;

			case 20:
				runLaneGame(phase, index);
				break;

			case 21:
				runCatchGame(phase, index);
				break;

			case 22:
				runGame22(phase, index);
				break;

			case 23:
				runGame23(phase, index);
				break;

			case 24:
				runGame24(phase, index);
				break;

			case 25:
				handleScriptEvent(phase, index);
				break;

			case 26:
				handleTalk(phase, index);
				break;

			case 27:
				handlePauseMenu(phase, index);
				break;

			case 31:
				handleAppointmentInfo(phase, index);
				break;

			case 32:
				handleGoalsList(phase, index);
				break;

			case 33:
				handleOwnedList(phase, index);
				break;

			case 34:
				handleScrollPanel(phase, index);
				break;

			case 37:
				handleMapLoading(phase);
				break;

			case 39:
				handleCharacterSelect(phase, index);
				break;

			case 40:
				runCharacterSelectLoadStep(phase);
				break;

			case 41:
				handleGameStart(phase);
				break;

			case 42:
				handleSoundPrompt(phase, index);
				break;

			case 49:
				handleStatChangeBox(phase, index);
				break;

			case 50:
				handleMessageBox(phase, index);
				break;

			case 51:
				handleDialogue(phase, index);
				break;

			case 52:
				handleDialogueLoading(phase, index);
				break;

			case 53:
				handlePurchaseEvent(phase, index);
				break;

			case 54:
				handlePurchaseLoading(phase, index);
				break;

			case 56:
				handleGoToPrompt(phase, index);
				break;

			case 58:
				handleChoiceEvent(phase, index);
				break;

			case 59:
				handleWardrobe(phase, index);
				break;

			case 60:
				handleItemList(phase, index);
				break;

			case 61:
				handleWardrobeLoading(phase, index);
				break;

			case 62:
				handleShopPurchase(phase, index);
				break;

			case 63:
				handleClothesShopLoading(phase, index);
				break;

			case 64:
				handleDifficultyMenu(phase, index);
				break;

			case 65:
				handleMenuLoading(phase, index);
				break;

			case 66:
				handleMoreGames(phase, index);
				break;

			case 68:
				handleSleep(phase, index);
				break;

			case 69:
				handleLetterLoading(phase, index);
				break;

			case 70:
				handleAllGoalsDone(phase, index);
				break;

			case 71:
				handleCreditsEvent(phase, index);
				break;

			case 73:
				handleContinuePrompt(phase, index);
				break;

			case 74:
				handleSplashEvent(phase, index);
				break;

			case 75:
				handlePlayAgainPrompt(phase, index);
				break;

			case 76:
				handleMoreGamesLoading(phase, index);
				break;

			default:
				break;
		}
	}


	private void pushState(int state) {
		// Slot 0 is unused, so at most 7 states can be stacked in the 8-slot array. The new state
		// receives enter (phase 2).
		menuStack[++currentIndex] = state;
		dispatchState(currentIndex, 2);
		skipPaint = true;
	}


	private void popTopState() {
		// The top state receives leave (phase 3), then the one below it receives resume (phase 4).
		// Popping down to slot 0 resumes nothing.
		dispatchState(currentIndex, 3);
		--currentIndex;
		dispatchState(currentIndex, 4);
		skipPaint = true;
	}


	/**
	 * Every stacked state is left from the top down before the stack restarts at depth 1.
	 */
	private void resetStack(int state) {


		for (int level = currentIndex; level >= 1; level--)
			dispatchState(level, 3);
		currentIndex = 0;

		pushState(state);
	}


	private void replaceState(int state) {
		// The replaced state is left and the new one entered at the same depth. The states below
		// are not resumed.
		dispatchState(currentIndex, 3);
		menuStack[currentIndex] = state;
		dispatchState(currentIndex, 2);
		skipPaint = true;
	}


	private void drawProgress(int progress, int total) {

		// The full background is drawn only when fullRedraw is set. Otherwise only the bar
		// grows.
		if (fullRedraw) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 208);

			drawClockBadge(0, 0);
			loadingHeaderSprite.setPosition(70, 0);
			loadingHeaderSprite.drawClipped(graphics);

			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 34, 33, 143);
			buttonSprite.setPosition(0, 34);

			buttonSprite.drawClipped(graphics);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);

			graphics.setColor(545965);
			graphics.fillRect(36, 34, 140, 143);
			drawLabelText(smallFont, 3, 172, 181, 0, 8);

			if (this.title != null)
				textRenderer.drawWrapped(graphics, this.title, 106, 105, 130, 0, 0, 3);
			graphics.setColor(545965);
			graphics.fillRect(0, 192, 176, 8);
		}
		// Bar width is proportional to progress over 176 pixels. Example: progress 3 of 8 gives 66
		// pixels. total must not be zero.
		int barWidth = 176 * progress / total;

		graphics.setColor(15818778);

		graphics.fillRect(0, 192, barWidth, 8);
		// The next hint is chosen ahead of time so loadTitleText can show it as the title.
		if (hintText == null) {
			nextHintText();
		}

		fullRedraw = false;
	}


	private void loadTitleText() {
		// State 40 always shows string 102 of table 0. Every other state takes the pending hint,
		// unless done is set.
		if (menuStack[currentIndex] == 40) {
			this.title = getText(0, 102);
		} else if (!this.keepLoadingTitle) {
			this.title = this.hintText;
		}
		if (!this.keepLoadingTitle) {
			this.hintText = null;
		}
		fullRedraw = true;
	}


	private void clearTitleText() {
		this.title = null;
	}


	private void nextHintText() {
		int hintIndex;
		int tableId;
		// Hints alternate between entries 0 to 14 and entries 15 to 66 of table 6.
		if (hintToggle) {
			tableId = 6;
			hintIndex = 0;
			hintIndex += randomInt(0, 14);
		} else {
			tableId = 6;
			hintIndex = 15;
			hintIndex += randomInt(0, 51);
		}

		this.hintText = getText(tableId, hintIndex);
		hintToggle = !hintToggle;
	}


	private static void loadGameData() {
		byte[] data = getEntry(4);
		int[] offset = new int[1];

		argSizes = readBytes(data, offset);

		// These three int arrays are read only to advance the offset past them.
		for (byte i = 0; i < 3; i++) {
			readIntArray(data, offset);
		}

		servicePrices = readBytes(data, offset);
		skillBaseValues = readBytes(data, offset);
		linkedStatPairs = readBytes(data, offset);
		actionHeroSequences = readBytes(data, offset);
		actionObjectSequences = readBytes(data, offset);
		actionObjectEndSequences = readBytes(data, offset);

		// From here on, fixed-size blocks are read in a set order. Any change to the order or
		// sizes shifts every later field.
		int loop = offset[0];

		startingStats = new byte[4][];
		for (int i = 0; i < 4; i++) {

			startingStats[i] = new byte[4];

			for (int j = 0; j < 4; j++)
				startingStats[i][j] = data[loop++];
		}

		unitClasses = new byte[4];
		for (int i = 0; i < 4; i++)
			unitClasses[i] = data[loop++];

		unitRanks = new byte[4];
		for (int i = 0; i < 4; i++)
			unitRanks[i] = data[loop++];

		unitBonusStats = new byte[4];
		for (int i = 0; i < 4; i++)
			unitBonusStats[i] = data[loop++];

		unitPrices = new short[4];
		for (int i = 0; i < 4; i++) {
			unitPrices[i] = (short) readUnsignedShort(data, loop);
			loop += 2;
		}

		heroServiceSequences = new byte[6];
		for (int i = 0; i < 6; i++)
			heroServiceSequences[i] = data[loop++];

		partnerServiceSequences = new byte[6];
		for (int i = 0; i < 6; i++)
			partnerServiceSequences[i] = data[loop++];

		actorSheetIds = new int[9];
		for (int i = 0; i < 9; i++) {
			actorSheetIds[i] = readInt(data, loop);
			loop += 4;
		}

		actorPackIds = new byte[9];
		for (int i = 0; i < 9; i++) {
			actorPackIds[i] = (byte) readUnsignedByte(data, loop++);
		}

		levelObjectPacks = new byte[7];
		for (int i = 0; i < 7; i++) {
			levelObjectPacks[i] = (byte) readUnsignedByte(data, loop++);
		}

        partSheetIds = new int[32];
		for (int i = 0; i < 32; i++) {
			partSheetIds[i] = readInt(data, loop);
			loop += 4;
        }

		partPackIds = new byte[32];
        for (int i = 0; i < 32; i++) {
        	partPackIds[i] = (byte) readUnsignedByte(data, loop++);
        }

        partIconFrames = new short[32];
		for (int i = 0; i < 32; i++) {
            partIconFrames[i] = (short) readUnsignedShort(data, loop);
            loop += 2;
        }

		partSlots = new byte[32];
        for (int i = 0; i < 32; i++) {
        	partSlots[i] = (byte) readUnsignedByte(data, loop++);
        }

		partFrameRanges = new short[2][3][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 2; k++) {
                	partFrameRanges[i][j][k] = (short) readUnsignedShort(data, loop);
                    loop += 2;
                }
            }
        }

		baseFrameRanges = new short[2][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
            	baseFrameRanges[i][j] = (short) readUnsignedShort(data, loop);
                loop += 2;
            }
        }

		partPalettes = new byte[32];
        for (int i = 0; i < 32; i++) {
        	partPalettes[i] = (byte) readUnsignedByte(data, loop++);
        }

		startingParts = new byte[4][3];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
            	startingParts[i][j] = (byte) readUnsignedByte(data, loop++);
            }
        }

		itemPrices = new short[32];
        for (int i = 0; i < 32; i++) {
        	itemPrices[i] = (short) readUnsignedShort(data, loop);
            loop += 2;
        }

		offset[0] = loop;
        itemSlots = readBytes(data, offset);
        int loopshit = offset[0];
        levelMusicIds = new byte[7];
        for (int i = 0; i < 7; i++) {
        	levelMusicIds[i] = (byte) readUnsignedByte(data, loopshit++);
        }

        homeLevels = new byte[4];
        for (int i = 0; i < 4; i++) {
        	homeLevels[i] = (byte) readUnsignedByte(data, loopshit++);
        }

        sleepObjectSheetIds = new int[4];
        for (int i = 0; i < 4; i++) {
            sleepObjectSheetIds[i] = readInt(data, loopshit);
            loopshit += 4;
        }

        wardrobeObjectSheetIds = new int[4];
        for (int i = 0; i < 4; i++) {
            wardrobeObjectSheetIds[i] = readInt(data, loopshit);
            loopshit += 4;
        }

		letterTextIds = new int[6];
        for (int i = 0; i < 6; i++) {
        	letterTextIds[i] = readInt(data, loopshit);
            loopshit += 4;
        }

        startingCharLevels = new byte[4][8];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
            	startingCharLevels[i][j] = (byte) readUnsignedByte(data, loopshit++);
            }
        }

        portraitSheetIds = new byte[9];
        // Index 0 is never read and stays 0.
        for (int i = 1; i < 9; i++) {
        	portraitSheetIds[i] = (byte) readUnsignedByte(data, loopshit++);
        }

		levelNames = new String[7];
        for (int i = 0; i < 7; i++) {
        	levelNames[i] = getText(2, i);
        }

		// Table 5 is read from id 0 in this order: 121 strings in all (23+6+7+9+20+4+4+6+3+32+7).
		offset[0] = 0;
		actionKindNames = readStringArray(5, offset, 23);
		serviceNames = readStringArray(5, offset, 6);
		dayNames = readStringArray(5, offset, 7);
        mainMenuLabels = readStringArray(5, offset, 9);
        descriptions = readStringArray(5, offset, 20);
        statNames = readStringArray(5, offset, 4);
        unitNames = readStringArray(5, offset, 4);
        miniGameNames = readStringArray(5, offset, 6);
        difficultyNames = readStringArray(5, offset, 3);
        shopItemNames = readStringArray(5, offset, 32);
        actionNames = readStringArray(5, offset, 7);

        // After this, page 4 and string tables 2 and 5 are released. This method cannot run again
        // without reloading them.
        packEntries[4] = null;
        unloadText(2);
        unloadText(5);

		// characterStageData holds pages 14, 13, 16 and 15 in that order, and the originals are set to
		// null. Later code must read characterStageData, and a second call would fail on the null pages.
		characterStageData = new byte[4][];
		characterStageData[0] = new byte[packEntries[14].length];
		characterStageData[1] = new byte[packEntries[13].length];
		characterStageData[2] = new byte[packEntries[16].length];
		characterStageData[3] = new byte[packEntries[15].length];

		System.arraycopy(packEntries[14], 0, characterStageData[0], 0, packEntries[14].length);
		System.arraycopy(packEntries[13], 0, characterStageData[1], 0, packEntries[13].length);
		System.arraycopy(packEntries[16], 0, characterStageData[2], 0, packEntries[16].length);
		System.arraycopy(packEntries[15], 0, characterStageData[3], 0, packEntries[15].length);
		packEntries[14] = null;
		packEntries[13] = null;
		packEntries[16] = null;
		packEntries[15] = null;
	}

   /**
    * Restarts the 3-second holds by zeroing both the counter and the pending tick.
    */
   private static void setScreen(int screen) {
      bootScreen = screen;
      bootScreenMillis = 0L;
      frameTimeDelta = 0L;
   }

   /**
    * Loading sequence. Event 0 runs one phase per call and then moves on, event 1 paints the
    * screen chosen by setScreen, and event 2 warms up media and restarts at phase 0.
    */
   private void handleBoot(int event) {
      if(event == 0) {
         switch(bootPhase) {
         case 0:
            setScreen(0);
            break;
         case 1:
            loadText(0, getEntry(5), getEntry(6));
            initFonts();
            closeStream();
            loadPack(0, true);
            loadPack(4, true);
            loadPack(5, true);
            break;
         case 2:
            loadPack(6, true);
            loadPack(8, true);
            loadPack(9, true);
            loadPack(10, true);
            break;
         case 3:
            loadPack(11, true);
            loadPack(12, true);
            loadPack(13, true);
            loadPack(14, true);
            break;
         case 4:
            loadPack(15, true);
            loadPack(16, true);
            loadPack(17, true);
            loadPack(18, true);
            break;
         case 5:
            loadPack(19, true);
            loadPack(20, true);
            loadPack(21, true);
            loadPack(22, true);
            break;
         case 6:
            loadPack(21, true);
            loadText(1, getEntry(0), getEntry(7));
            loadText(3, getEntry(1), getEntry(8));
            loadText(4, getEntry(2), getEntry(9));
            loadText(6, getEntry(3), getEntry(10));
            loadText(2, getEntry(4), getEntry(11));
            loadText(5, getEntry(5), getEntry(12));
            loadText(7, getEntry(6), getEntry(13));
            closeStream();
            // Built after group 0 is loaded; handleSoundPrompt uses these two strings as its labels.
            yesNoLabels = new String[]{getText(0, 0), getText(0, 1)};
            break;
         case 7:
            // stay on this phase until the first screen has shown for 3 seconds
            if(bootScreenMillis < 3000L) {
               --bootPhase;
            } else {
               setScreen(1);
            }
            break;
         case 8:
            resetOptions();
            loadOptions();
            break;
         case 9:
            loadPack(22, true);
            loadUnitStats();
            loadGameData();
            loadTaskTable();
            equippedItems = new byte[4][3];
            copyCellMatrix();
            nextHintText();
            break;
         case 10:
            // The names are copied out before group 1 is unloaded after the loop.
            for(int slot = 0; slot < 9; ++slot) {
               characterNames[slot] = getText(1, slot);
            }

            unloadText(1);
            initUnits();
            break;
         case 11:
            // Same 3-second hold as phase 7, timed from setScreen(1).
            if(bootScreenMillis < 3000L) {
               --bootPhase;
            } else {
               setScreen(2);
            }
            break;
         case 12:
            loadPack(21, true);
            buttonSprite = new SpriteNode(14);
            sharedArrowSprite = new SpriteNode(15);
            splashPicture = new SpriteNode(16, true);
            closeStream();
            break;
         case 13:
            loadPack(10, true);
            statIconSprite = new SpriteNode(1, true);
            unitIconSprite = new SpriteNode(6);
            this.loadingHeaderSprite = new SpriteNode(5);
            hudWidget = new SpriteNode(10, true);
            SpriteSheet.acquire(3, false, false);
            optionsSprite = new SpriteNode(4);
            closeStream();
            loadPack(9, true);
            // imageMode is on only while the card and icon sprites are built, and it is off again
            // before each closeStream.
            SpriteSheet.imageMode = true;
            laneItemSprites = new SpriteNode[4];

            for(int slot = 0; slot < 4; ++slot) {
               laneItemSprites[slot] = new SpriteNode(11 + slot, true);
            }

            SpriteSheet.imageMode = false;
            closeStream();
            loadPack(9, true);
            SpriteSheet.imageMode = true;
            obstacleSprites = new SpriteNode[4];

            for(int slot = 0; slot < 4; ++slot) {
               obstacleSprites[slot] = new SpriteNode(obstacleSpriteIds[slot], true);
               obstacleSprites[slot].setPosition(0, 0);
               obstacleSprites[slot].setSequence(0);
               obstacleSprites[slot].update();
            }

            SpriteSheet.imageMode = false;
            closeStream();
            break;
         case 14:
            loadSounds();
            // Players are preloaded only when audioMode is 1.
            if(audioMode == 1) {
               preloadSounds(menuSoundIds);
            }
            break;
         case 15:
            // Phase 15 never advances by counting. replaceState(42) ends the sequence once more
            // than 3 seconds have passed since setScreen(2).
            if(bootScreenMillis > 3000L) {
               replaceState(42);
            }
            break;
         default:
            break;
         }

         if(bootPhase != 15) {
            ++bootPhase;
         }

         // Time is added after the phase's work. Because setScreen zeroed bootScreenMillis, the call that
         // switches screens adds nothing.
         bootScreenMillis += frameTimeDelta;
         System.gc();
         return;
      }

      if(event == 1) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(0, 0, 176, 208);
         switch(bootScreen) {
         case 0:
            graphics.drawImage(background, 0, 0, 20);
            return;
         case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // 88,104 is the centre of the 176x208 screen.
            textRenderer.drawWrapped(graphics, getText(3, 11), 88, 104, 156, 188, 12, 3);
            return;
         case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            textRenderer.drawWrapped(graphics, getText(3, 12), 88, 104, 156, 188, 12, 3);
            return;
         default:
            return;
         }
      }

      if(event == 2) {
         // opens and closes a player on a minimal WAV header to warm up the media system
         try {
            byte[] header;
            (header = new byte[100])[8] = 87;
            header[9] = 65;
            header[10] = 86;
            ByteArrayInputStream input;
            Manager.createPlayer(input = new ByteArrayInputStream(header), "audio/x-wav").close();
            System.gc();
         } catch (Exception error) {
            ;
         }

         // Media failures are ignored, and loading restarts at phase 0 in either case.
         bootPhase = 0;
      }

   }

   /**
    * Two-option prompt. Choosing option 0 sets musicOn. The update after a choice replaces this
    * state with 74, so the frame between paints label text instead of the menu.
    */
   private void handleSoundPrompt(int event, int index) {
      if(event == 0) {
         if(index == currentIndex) {
            if(soundPromptAnswered) {
               replaceState(74);
               return;
            }

            int choice;
            if((choice = handleMenuNavigation(choiceLabels.length, index, 262148, 2097408, -1)) >= 0) {
               musicOn = choice == 0;
               soundPromptAnswered = true;
               return;
            }
         }
      } else if(event == 4) {
         fullRedraw = true;
      } else if(event == 1) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         if(soundPromptAnswered) {
            drawLabelText(textRenderer, frameCounter, 88, 104, 0, 1);
            return;
         }

         drawMenu();
         drawIconPair(-1, 2);
      } else if(event == 2) {
         selectedText = getText(0, 2);
         // The cursor starts on the option matching musicOn, which is read before it is cleared
         // below.
         cursorPositions[index] = musicOn?0:1;
         soundPromptAnswered = false;
         fullRedraw = true;
         titleText = selectedText;
         choiceLabels = yesNoLabels;
         musicOn = false;
      } else if(event == 3) {
         titleText = null;
         choiceLabels = null;
         selectedText = null;
      }

   }

   private void handleMainMenu(int event, int index) {
      if(event == 0) {
         if(index == currentIndex) {
            if(!mainMenuLoaded) {
               this.pushState(65);
            } else {
               if(menuSoundPending) {
                  this.playEffect(0, true);
                  menuSoundPending = false;
               }

               keepArrowSprite = false;
               // slide animation of the picture in the top right corner
               switch(pictureSlidePhase) {
               // Picks the next picture, cycling pictureIndex through 1..6. It starts at x 176 for a
               // leftward slide or at x 36 for a rightward one.
               case 0:
                  pictureSlidePhase = 1;
                  pictureSlideTimer = -1;
                  refreshPictureBuffer = false;
                  paintSlidingPicture = true;
                  ++pictureIndex;
                  if(pictureIndex > 6) {
                     pictureIndex = 1;
                  }

                  randomizeOffset();
                  if(slideStepX < 0) {
                     portraitSprites[pictureIndex].setPosition(176, 80);
                  } else {
                     portraitSprites[pictureIndex].setPosition(36, 80);
                  }
                  break;
               case 1:
                  SpriteNode sliding;
                  (sliding = portraitSprites[pictureIndex]).setPosition(sliding.posX + slideStepX, sliding.posY);
                  if(pictureSlideTimer >= 5) {
                     pictureSlidePhase = 2;
                     pictureSlideTimer = -1;
                     // At rest the picture is drawn once into backBuffer (refreshPictureBuffer) and is no
                     // longer painted on screen every frame (paintSlidingPicture false).
                     refreshPictureBuffer = true;
                     paintSlidingPicture = false;
                     sliding.setPosition(106, 80);
                  }
                  break;
               case 2:
                  // Holds for 31 updates, because pictureSlideTimer counts up from 0 after the -1 reset.
                  if(pictureSlideTimer >= 30) {
                     pictureSlidePhase = 3;
                     // refreshPictureBuffer together with pictureSlidePhase 3 makes the next paint cover the
                     // picture in backBuffer with closeButton without redrawing it. paintSlidingPicture
                     // paints the moving picture on screen again.
                     refreshPictureBuffer = true;
                     paintSlidingPicture = true;
                     pictureSlideTimer = -1;
                     randomizeOffset();
                  }
                  break;
               case 3:
                  SpriteNode leaving;
                  (leaving = portraitSprites[pictureIndex]).setPosition(leaving.posX + slideStepX, leaving.posY);
                  if(pictureSlideTimer >= 5) {
                     pictureSlidePhase = 0;
                  }
                  break;
               default:
                  break;
               }

               ++pictureSlideTimer;
               // muteSelectClick is true only during the handleMenuNavigation call below. It is set when the
               // cursor is on entry 3 of page 0 or on a locked entry of page 1.
               if(choiceIds[cursorPositions[index]] == 3 && menuPage == 0 || menuPage == 1 && achievements[cursorPositions[index]] != 1) {
                  muteSelectClick = true;
               }

               int choice = handleMenuNavigation(choiceIds.length, index, 262148, 2097408, 6);
               if(menuPage == 1) {
                  choice = this.resolveSelection(true, choice, index);
               }

               // Scrolling cuts the cycle short. A leaving picture is replaced by the next one,
               // and the picture is shown at rest with the hold restarted.
               if(scrollUp || scrollDown) {
                  if(pictureSlidePhase == 3) {
                     ++pictureIndex;
                     if(pictureIndex > 6) {
                        pictureIndex = 1;
                     }
                  }

                  pictureSlidePhase = 2;
                  pictureSlideTimer = -1;
                  portraitSprites[pictureIndex].setPosition(106, 80);
               }

               muteSelectClick = false;
               if(choice == -1) {
                  if(menuPage == 1) {
                     popMenu();
                     this.menuSoundPending = true;
                  }
               } else if(choice >= 0) {
                  switch(menuPage) {
                  case 0:
                     // choice is a row, and choiceIds maps it to an entry id. The cases below
                     // therefore stay valid however many rows loadMenu hid.
                     switch(choiceIds[choice]) {
                     case 0:
                        pendingEvent = -1;
                        fastMode = false;
                        loadGameSlot = 0;
                        resetStack(41);
                        break;
                     case 1:
                        pendingEvent = -1;
                        fastMode = false;

                        for(int slot = 0; slot < lastLevelDrops.length; ++slot) {
                           lastLevelDrops[slot] = 0;
                        }

                        // With a save record this goes to state 58 with confirmNewGame set.
                        // lastLevelDrops has been zeroed in both cases.
                        if(hasSaveRecord()) {
                           this.confirmNewGame = true;
                           this.pushState(58);
                        } else {
                           resetStack(40);
                        }
                        break;
                     case 2:
                        pushMenu(1);
                        this.resolveSelection(false, 0, index);
                        break;
                     case 3:
                        musicOn = !musicOn;
                        if(musicOn) {
                           this.playEffect(0, true);
                        } else {
                           stopAudio();
                        }

                        fullRedraw = true;
                        break;
                     case 4:
                        moreGamesVisited = true;
                        keepArrowSprite = true;
                        this.pushState(66);
                        break;
                     case 5:
                        this.pushState(4);
                        break;
                     case 6:
                        this.pushState(5);
                        break;
                     case 7:
                        stopAudio();
                        this.confirmExitApp = true;
                        this.pushState(58);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1:
                     // Only unlocked entries open. pushMenu(-1) records the page 1 position
                     // without reloading, so a later popMenu comes back to this row.
                     byte entry = choiceIds[choice];
                     if(achievements[entry] == 1) {
                        pendingEvent = entry;
                        pushMenu(-1);
                        this.pushState(64);
                     }
                     break;
                  default:
                     break;
                  }
               }
            }

            // key sequence check; completing keyMasks in order sets cheatCodeEntered
            if(!cheatCodeEntered) {
               // comboProgress grows only while cheatCodeEntered is false and stops at keyMasks.length, so
               // the index stays in range. Frames with no key keep the count, and any non-matching
               // key restarts it.
               if((keysPressed & keyMasks[comboProgress]) != 0) {
                  ++comboProgress;
                  if(comboProgress >= keyMasks.length) {
                     cheatCodeEntered = true;
                     fullRedraw = true;
                     this.playEffect(9, true);
                     loadMenu(menuPage);
                  }
               } else if(keysPressed != 0) {
                  comboProgress = 0;
               }
            }

            // After the combo, the 1024 key on page 1 unlocks all six entries. popMenu then
            // pushMenu(1) rebuilds the page so the labels read the new flags, and the saved page 0
            // position is kept.
            if(cheatCodeEntered && menuPage == 1 && (keysPressed & 1024) != 0) {
               for(int slot = 0; slot < 6; ++slot) {
                  achievements[slot] = 1;
               }

               popMenu();
               pushMenu(1);
               this.resolveSelection(false, 0, index);
               return;
            }
         }
      } else if(event == 4) {
         fullRedraw = true;
         if(menuSoundPending) {
            this.playEffect(0, true);
            menuSoundPending = false;
            return;
         }
      } else if(event == 1) {
         if(index == currentIndex) {
            boolean anyUnlocked = false;
            if(menuPage == 1) {
               for(int slot = 0; slot < 6; ++slot) {
                  if(achievements[slot] == 1) {
                     anyUnlocked = true;
                     break;
                  }
               }
            }

            int lineY = 94;
            // At most six rows are shown, starting at scroll offset state and spaced 16 pixels
            // from y 94. Row state+2 sits at y 126.
            int end = Math.min(scrollOffset + 6, choiceIds.length);
            if(fullRedraw || scrollUp || scrollDown) {
               backBuffer.setClip(0, 0, 176, 208);
               backBuffer.clipRect(0, 0, 176, 208);
               if(fullRedraw) {
                  backBuffer.setColor(16777215);
                  backBuffer.fillRect(0, 0, 176, 208);
                  backBuffer.setColor(0);
                  backBuffer.fillRect(0, 0, 106, 80);
                  // Centres the banner in the 106x80 black box; 53 and 40 are its half sizes.
                  mainMenuBanner.setPosition(53 - (mainMenuBanner.font.getWidth() >> 1), 40 - (mainMenuBanner.font.getHeight() >> 1));
                  mainMenuBanner.drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 83, 33, 125);
                  buttonSprite.setPosition(0, 83);
                  buttonSprite.drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 0, 176, 208);
               }

               backBuffer.setColor(545965);
               backBuffer.fillRect(36, 83, 140, 125);
               if(menuPage == 1 && !anyUnlocked) {
                  textRenderer.drawWrapped(backBuffer, getText(0, 113), 106, 145, 140, 83, 16, 3);
               } else {
                  for(int row = scrollOffset; row < end; ++row) {
                     String label = choiceValues[row];
                     byte entry = choiceIds[row];
                     // Entry 3's label is a template. Its one argument is string 77 or 78,
                     // depending on musicOn.
                     if(menuPage == 0 && entry == 3) {
                        String[] args;
                        (args = new String[1])[0] = getText(0, musicOn?77:78);
                        label = formatTemplate(label, args);
                     }

                     if(cursorPositions[index] == row) {
                        Graphics target;
                        int color;
                        if(menuPage == 0 && entry == 4) {
                           target = backBuffer;
                           color = 14548992;
                        } else {
                           target = backBuffer;
                           color = 15818778;
                        }

                        target.setColor(color);
                        backBuffer.fillRect(36, lineY, 140, 13);
                     }

                     SpriteNode font = textRenderer;
                     if(menuPage == 1 && achievements[entry] == 0) {
                        font = smallFont;
                     }

                     if(menuPage == 0 && entry == 4) {
                        font = cursorPositions[index] == row?textRenderer:boldFont;
                     }

                     font.drawText(backBuffer, label, 44, lineY + 3, 0, 20);
                     lineY += 16;
                  }

                  if(scrollOffset > 0) {
                     sharedArrowSprite.setSequence(5);
                     sharedArrowSprite.setPosition(106, 85);
                     sharedArrowSprite.setFlag(4, true);
                     sharedArrowSprite.drawClipped(backBuffer);
                     sharedArrowSprite.setFlag(4, false);
                  }

                  if(end < choiceIds.length) {
                     sharedArrowSprite.setSequence(5);
                     sharedArrowSprite.setPosition(106, 209);
                     sharedArrowSprite.setFlag(7, true);
                     sharedArrowSprite.drawClipped(backBuffer);
                     sharedArrowSprite.setFlag(7, false);
                  }
               }

               if(cheatCodeEntered) {
                  textRenderer.drawText(backBuffer, getText(0, 91), 53, 2, 0, 1);
               }
            }

            if(refreshPictureBuffer || fullRedraw) {
               refreshPictureBuffer = false;
               closeButton.setPosition(106, 0);
               closeButton.drawClipped(backBuffer);
               // The picture goes into backBuffer only outside state 3. On a full redraw it goes
               // in only at rest in state 2, since in states 0 and 1 it is painted directly on
               // screen each frame.
               if((!fullRedraw || fullRedraw && pictureSlidePhase == 2) && pictureSlidePhase != 3) {
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(106, 0, 70, 80);
                  portraitSprites[pictureIndex].drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 0, 176, 208);
               }
            }

            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.drawImage(background, 0, 0, 20);
            // fullRedraw is cleared only here, after both layers were repainted. A redraw
            // request therefore survives until a paint of the top state.
            if(paintSlidingPicture || fullRedraw) {
               graphics.setClip(0, 0, 176, 208);
               graphics.clipRect(106, 0, 70, 80);
               portraitSprites[pictureIndex].drawClipped(graphics);
               graphics.setClip(0, 0, 176, 208);
               graphics.clipRect(0, 0, 176, 208);
               fullRedraw = false;
            }

            int hintY = 94;
            if(menuPage == 0) {
               for(int row = scrollOffset; row < end; ++row) {
                  String label = choiceValues[row];
                  byte entry = choiceIds[row];
                  // blinking marker next to entry 4 until it has been opened
                  if(menuPage == 0 && entry == 4 && !moreGamesVisited && (frameCounter & 7) < 4) {
                     int width = textRenderer.measureText(label);
                     arrowSprite.setSequence(0);
                     arrowSprite.setPosition(44 + width + 2, hintY + 6);
                     arrowSprite.drawClipped(graphics);
                     break;
                  }

                  hintY += 16;
               }
            }

            if(menuPage == 1 && !anyUnlocked) {
               if((frameCounter & 3) < 2) {
                  textRenderer.drawText(graphics, getText(0, 71), 106, 192, 0, 33);
               }
            } else {
               int cursorY = 94 + (cursorPositions[index] - scrollOffset) * 16;
               graphics.setColor(16777215);
               graphics.fillRect(0, cursorY, 33, 13);
               int baseX;
               int swing;
               // The arrow bobs over 8 ticks: x runs 20, 21, 22, 23, then 24, 23, 22, 21.
               if((frameCounter & 7) < 4) {
                  baseX = 20;
                  swing = frameCounter & 3;
               } else {
                  baseX = 20;
                  swing = 4 - (frameCounter & 3);
               }

               int arrowX = baseX + swing;
               sharedArrowSprite.setSequence(0);
               sharedArrowSprite.setPosition(arrowX, cursorY + 6);
               sharedArrowSprite.drawClipped(graphics);
            }

            if(index == currentIndex) {
               // Page 1 with nothing unlocked draws no icons.
               int leftIcon;
               switch(menuPage) {
               case 0:
                  leftIcon = -1;
                  break;
               case 1:
                  if(anyUnlocked) {
                     leftIcon = 0;
                     break;
                  }

                  return;
               default:
                  return;
               }

               this.drawIconPair(leftIcon, 2);
               return;
            }
         }
      } else if(event == 2) {
         pictureSlideTimer = 0;
         pictureSlidePhase = 0;
         pictureIndex = 0;
         // freshMainMenu false means the menu is re-entered, so popMenu restores the page, cursor and
         // scroll saved by the last pushMenu. Otherwise the stack is cleared and page 0 starts at
         // the top. pictureIndex 0 makes the first slide show portraitSprites[1].
         if(freshMainMenu) {
            stackTop = 0;
            loadMenu(0);
            cursorPositions[index] = 0;
            scrollOffset = 0;
         } else {
            popMenu();
         }

         fullRedraw = true;
         mainMenuLoaded = false;
         comboProgress = 0;
         clearKeys();
      } else if(event == 3) {
         if(mainMenuBanner != null) {
            mainMenuBanner.release();
            mainMenuBanner = null;
         }

         if(closeButton != null) {
            closeButton.release();
            closeButton = null;
         }

         // arrowSprite is kept when entry 4 set keepArrowSprite. The next menu update clears
         // keepArrowSprite again.
         if(!keepArrowSprite && arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
         }
      }

   }

   private static void randomizeOffset() {
      slideStepX = randomInt(0, 1) == 0?-14:14;
   }

   /**
    * Saves the cursor, page and scroll of the top state one level up; slot 0 is never written
    * here. A page of -1 keeps the current page loaded.
    */
   private static void pushMenu(int page) {
      ++stackTop;
      savedSelections[stackTop] = cursorPositions[currentIndex];
      savedModes[stackTop] = menuPage;
      savedScrollOffsets[stackTop] = scrollOffset;
      if(page != -1) {
         loadMenu(page);
      }

   }

   /**
    * Call only after a matching pushMenu. The page is reloaded first because loadMenu resets
    * cursor and scroll, and only then are the saved values put back.
    */
   private static void popMenu() {
      loadMenu(savedModes[stackTop]);
      cursorPositions[currentIndex] = savedSelections[stackTop];
      scrollOffset = savedScrollOffsets[stackTop];
      --stackTop;
   }

   /**
    * Rebuilds the visible rows for a page. Page 0 is the main list, and any other value gives the
    * six-entry unlock list.
    */
   private static void loadMenu(int page) {
      menuPage = page;
      if(menuPage == 0) {
         boolean hasSave = hasSaveRecord();
         // Counts 9 entries, minus entry 8, minus entry 0 without a save, minus entry 4 in the
         // limited menu. That gives 8 rows with a save and the full menu, and 6 with neither.
         int count = 9;
         if(!hasSave) {
            --count;
         }

         --count;
         if(hideMoreGames) {
            --count;
         }

         choiceIds = new byte[count];
         choiceValues = new String[count];
         int slot = 0;

         // entry 0 needs a save record, entry 4 is hidden in the limited menu, entry 8 is never listed
         for(int entry = 0; entry < 9; ++entry) {
            if(entry != 0 && entry != 8 && entry != 4 || entry == 0 && hasSave || entry == 4 && !hideMoreGames) {
               choiceIds[slot] = (byte)entry;
               choiceValues[slot] = mainMenuLabels[entry];
               ++slot;
            }
         }
      } else {
         choiceIds = new byte[6];
         choiceValues = new String[6];

         for(int entry = 0; entry < 6; ++entry) {
            choiceIds[entry] = (byte)entry;
            String[] target;
            int slot;
            String label;
            // Locked entries show string 112 instead of their name, and choiceIds keeps the entry
            // id in both cases.
            if(achievements[entry] == 1) {
               target = choiceValues;
               slot = entry;
               label = miniGameNames[entry];
            } else {
               target = choiceValues;
               slot = entry;
               label = getText(0, 112);
            }

            target[slot] = label;
         }
      }

      // Every page load starts at the top row and forces a full redraw.
      cursorPositions[currentIndex] = 0;
      scrollOffset = 0;
      fullRedraw = true;
   }

   /**
    * Sends event 3 to each state above the nearest state 1 and drops it from the stack. If state 1
    * is found, it is left and pushed again with freshMainMenu false, so handleMainMenu's setup pops the
    * saved menu. With no state 1 present, the stack restarts at 0 and state 1 is pushed fresh.
    */
   private void returnToMainMenu() {
      while(currentIndex > 0 && menuStack[currentIndex] != 1) {
         dispatchState(currentIndex, 3);
         --currentIndex;
      }

      if(menuStack[currentIndex] != 1) {
         currentIndex = 0;
         this.pushState(1);
      } else {
         dispatchState(currentIndex, 3);
         --currentIndex;
         freshMainMenu = false;
         this.pushState(1);
         freshMainMenu = true;
      }

      // Makes the next menu update, or event 4, call playEffect(0, true).
      this.menuSoundPending = true;
   }

   /**
    * Keeps the page 1 cursor off locked entries. navigating is true for a normal update, with
    * choice taken from handleMenuNavigation, and false right after the page opens. Returns choice,
    * or -1 to leave the page. sampledKeys is never left changed.
    */
   private int resolveSelection(boolean navigating, int choice, int index) {
      boolean anyUnlocked = false;

      for(int slot = 0; slot < 6; ++slot) {
         if(achievements[slot] == 1) {
            anyUnlocked = true;
            break;
         }
      }

      int restoredKeys;
      if(navigating) {
         if(!anyUnlocked) {
            // With nothing unlocked, any key backs out with -1. The 0x400 key is the exception
            // once cheatCodeEntered is set, so the unlock-all check after the combo still finds comboProgress
            // at 1.
            if(keysPressed != 0 && (!cheatCodeEntered || (keysPressed & 0x400) == 0)) {
               choice = -1;
            }

            return choice;
         }

         if(choice != -2) {
            return choice;
         }

         int previousKeys = keysPressed;
         // If no bit of 0x3c0154 is held, the 0x300140 bits are added so the navigation calls
         // below keep stepping. The loop can only end because anyUnlocked guaranteed an unlocked
         // entry. sampledKeys is restored before returning.
         if((keysPressed & 0x3c0154) == 0) {
            keysPressed |= 0x300140;
         }

         // move on until the cursor rests on an unlocked entry
         while(achievements[cursorPositions[index]] != 1) {
            handleMenuNavigation(choiceIds.length, index, 262148, 2097408, 6);
         }

         restoredKeys = previousKeys;
      } else {
         if(!anyUnlocked) {
            return choice;
         }

         int previousKeys = keysPressed;
         // 3146048 equals the 0x300140 mask above. It steps the cursor from its row to the first
         // unlocked entry, which the check above ensures exists.
         keysPressed = 3146048;

         while(achievements[cursorPositions[index]] != 1) {
            handleMenuNavigation(choiceIds.length, index, 262148, 2097408, 6);
         }

         restoredKeys = previousKeys;
      }

      keysPressed = restoredKeys;
      return choice;
   }

    /**
     * Event 0 handles input and stages only for the top entry, event 1 draws, event 2 resets the
     * cursor and stage, and event 3 releases the sprites. Stage 0 navigates, and stage 1 waits for
     * the chosen slot's animation.
     */
    private void handleCharacterSelect(int event, int index)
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

                        // characterSprites itself must be allocated here. Each slot is nulled after
                        // release so a repeated event 3 releases nothing twice.
                        for (slot = 0; slot < characterSprites.length; ++slot)
                        {
                            if (characterSprites[slot] != null)
                            {
                                characterSprites[slot].release();
                                characterSprites[slot] = null;
                            }
                        }

                        // Event 1 reads choiceValues, so it cannot draw again until runCharacterSelectLoadStep
                        // stage 2 rebuilds the array.
                        choiceIds = null;
                    }

                }
                else
                {

                    fullRedraw = true;
                    cursorPositions[index] = 0;
                    stage = 0;

                    for (slot = 0; slot < characterSprites.length; ++slot)
                    {
                        // Unlike event 3, there is no null check, so every slot must already be
                        // built by load steps 1-4.
                        characterSprites[slot].setSequence(3);
                    }

                }
                return;
            }
            else
            {

                // The unit is a value from choiceValues (1, 4, 2 or 3 as set in runCharacterSelectLoadStep), not
                // an index. It picks two assignment entries and a one-based startingStats row, so
                // unit 4 reads linkedStatPairs[8], linkedStatPairs[9] and startingStats[3]. A value of 0
                // would index startingStats[-1].
                byte unit = choiceIds[cursorPositions[index]];

                if (fullRedraw || scrollUp || scrollDown)
                {
                    // clipRect intersects with the clip just set, so the result is exactly the
                    // full 176x208 screen whatever clip an earlier draw left behind.
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.clipRect(0, 0, 176, 208);
                    this.graphics.setColor(0x00FFFFFF);
                    this.graphics.fillRect(0, 0, 176, 208);

                    drawClockBadge(0, 0);

                    titleFont.drawWrapped(this.graphics, getText(0, 55), 174, 31, 104, 31, 12, 40);

                    // page background color
                    this.graphics.setColor(0x000854AD);
                    this.graphics.fillRect(0, 49, 105, 145);

                    int yPos = 66;

                    // Four banners 36px apart at y 66, 102, 138 and 174. Labels follow at 60 +
                    // 35n, and values at 70 + 35n.
                    for (int row = 0; row < 4; ++row)
                    {
                        statIconSprite.setSequence(row);
                        statIconSprite.setPosition(16, yPos);
                        statIconSprite.draw(this.graphics);
                        yPos += 36;
                    }

                    yPos = 60;

                    for (int row = 0; row < 4; ++row)
                    {
                        textRenderer.drawText(this.graphics, statNames[row], 31, yPos, 0, 0);

                        // The arrow marks each row named by either of the unit's two assignment
                        // entries.
                        if (linkedStatPairs[(unit << 1) + 0] == row || linkedStatPairs[(unit << 1) + 1] == row)
                        {
                            int labelWidth = textRenderer.measureText(statNames[row]);
                            sharedArrowSprite.setSequence(4);
                            sharedArrowSprite.setFlag(1, false);
                            sharedArrowSprite.setPosition(31 + labelWidth + 6, yPos + 2);
                            sharedArrowSprite.draw(this.graphics);
                        }

                        yPos += 35;
                    }

                    yPos = 70;

                    for (int row = 0; row < 4; ++row)
                    {
                        textRenderer.drawText(this.graphics, "" + startingStats[unit - 1][row], 36, yPos, 0, 0);
                        yPos += 35;
                    }

                    this.graphics.setColor(0x001F83FF);
                    this.graphics.fillRect(0, 34, 176, 13);
                    textRenderer.drawText(this.graphics, characterNames[unit], 88, 40, 0, 3);
                    sharedArrowSprite.setSequence(5);
                    sharedArrowSprite.setFlag(1, false);
                    sharedArrowSprite.setPosition(20, 37);
                    sharedArrowSprite.draw(this.graphics);
                    sharedArrowSprite.setFlag(1, true);
                    sharedArrowSprite.setPosition(156, 37);
                    sharedArrowSprite.draw(this.graphics);
                    closeButton.setPosition(106, 49);
                    closeButton.draw(this.graphics);

                    SpriteNode portrait;
                    (portrait = portraitSprites[unit]).setPosition(106, 129);
                    portrait.draw(this.graphics);
                    drawHudIcons(0, 2, 0);
                    sharedArrowSprite.setSequence(4);
                    sharedArrowSprite.setFlag(1, false);
                    sharedArrowSprite.setPosition(46, 197);
                    sharedArrowSprite.draw(this.graphics);
                    textRenderer.drawText(this.graphics, getText(0, 54), 60, 198, 0, 0);
                    fullRedraw = false;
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
                characterSprites[cursorPositions[index]].setPosition(142, 188);
                characterSprites[cursorPositions[index]].draw(this.graphics);
                return;
            }
        }
        else
        {

            if (index == currentIndex)
            {

                // The sprite advances before the stage logic runs, so isLastFrame in stage 1 sees
                // the frame just reached.
                characterSprites[cursorPositions[index]].update();

                switch (stage)
                {

                    case 0:

                        int selected;
                        // -1 backs out of the menu, a value >= 0 is the chosen index, and any
                        // other negative result means no decision yet.
                        if ((selected = handleMenuNavigation(choiceIds.length, index, 524304, 1048640, -1)) == -1)
                        {
                            returnToMainMenu();
                        }
                        else if (selected >= 0)
                        {
                            choice = choiceIds[selected];
                            stage = 1;
                            // Stage 1 waits for the last frame of this sequence before acting on
                            // the choice.
                            characterSprites[cursorPositions[index]].setSequence(27);
                            characterSprites[cursorPositions[index]].setFlag(1, true);
                        }

                        break;

                    case 1:

                        if (characterSprites[cursorPositions[index]].isLastFrame())
                        {
                            actionDone = false;
                            loadGameSlot = -1;
                            keepLoadingTitle = true;
                            StringBuffer buffer = (new StringBuffer()).append(getText(0, 103));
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
                            this.title = this.hintText = buffer.append(getText(group, id)).append(getText(0, 106)).toString();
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

    private void runCharacterSelectLoadStep(int stage)
    {

        int slot;

        if (stage != 0)
        {

            if (stage == 1)
            {
                drawProgress(loaderStep, 10);
            }
            else if (stage == 2)
            {
                loaderStep = 0;
                // This order sets the menu order and the slot index of each value. The values are
                // also used as indices in handleCharacterSelect, with startingStats read one-based, so each
                // must be at least 1.
                choiceIds = new byte[]
                {
                    1, 4, 2, 3
                };
                // This array has one slot per choice. Steps 1-4 fill it, and handleCharacterSelect event 2
                // dereferences every slot without a null check.
                characterSprites = new SpriteNode[choiceIds.length];
                copyCellMatrix();
                loadTitleText();
            }
            else if (stage == 3)
            {
                clearTitleText();
                clearKeys();
            }

            return;
        }

        // loaderStep acts as the step counter, so each call does one step. Step 0 stops sound,
        // steps 1-4 build slot sprites 0..3, steps 5-8 create sprites for the same values, step 9
        // loads the close button, and step 10 resets the stack to 39. Calls past 10 only collect
        // garbage and count up.
        if (loaderStep == 0)
        {
            stopAudio();
        }
        else if (loaderStep >= 1 && loaderStep <= 4)
        {
            slot = loaderStep - 1;
            characterSprites[slot] = buildSprite(choiceIds[slot], true, true);
        }
        else if (loaderStep >= 5 && loaderStep <= 8)
        {
            if (loaderStep == 5)
            {
                // loadPack at step 5 and closeStream at step 8 enclose the four createSprite
                // calls. Steps 5-8 must therefore run in this order, without gaps.
                loadPack(8, true);
            }

            slot = loaderStep - 5;
            createSprite(choiceIds[slot], false);

            if (loaderStep == 8)
            {
                closeStream();
            }
        }
        else if (loaderStep == 9)
        {
            loadPack(10, false);
            closeButton = new SpriteNode(9, false);
            closeStream();
        }
        else if (loaderStep == 10)
        {
            resetStack(39);
        }

        // Collecting garbage after every step keeps the heap low while large resources load one at
        // a time.
        System.gc();
        ++loaderStep;
    }

    private static void initUnitLevels()
    {
        actionLevels = new byte[23];
    }

    /**
     * Layout: one leading byte is skipped, then 23 records of 12 bytes each (2 + 2 + 4 + 2 + 2),
     * so the page must hold at least 277 bytes. Unsigned 16-bit values above 32767 turn negative
     * when cast to short.
     */
    private static void loadUnitStats()
    {
        actionLevels = new byte[23];

        byte[] data = getEntry(0);
        int offset = 0;

        offset++;
        actionDurations = new short[23];
        baseCosts = new short[23];
        bonusTable = new byte[23][4];
        actionPositions = new short[23][2];

        for (int kind = 0; kind < 23; kind++)
        {
            actionDurations[kind] = (short) readUnsignedShort(data, offset);
            offset += 2;
            baseCosts[kind] = (short) readUnsignedShort(data, offset);
            offset += 2;

            for (int stat = 0; stat < 4; stat++)
            {
                bonusTable[kind][stat] = (byte) readUnsignedByte(data, offset++);
            }

            actionPositions[kind][0] = (short) readUnsignedShort(data, offset);
            offset += 2;
            actionPositions[kind][1] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }

        // Slot 0 of packEntries is cleared once the page has been parsed into the tables above.
        packEntries[0] = null;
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
            // returns before setting fullRedraw, so nothing is repainted.
            if ((keysPressed & 262148) != 0)
            {

                if (this.textPageIndex <= 0)
                {
                    return;
                }

                --this.textPageIndex;

            }
            else if ((keysPressed & 2097408) != 0)
            {

                // This limit must match the down-arrow test in the draw branch, since pages run
                // from 0 to 8.
                if (this.textPageIndex >= 8)
                {
                    return;
                }

                ++this.textPageIndex;

            }
            else if ((keysPressed & 16384) != 0)
            {

                // menuSoundPending is set before popping so the flag is already in place during the
                // pop.
                this.menuSoundPending = true;
                popTopState();
                return;
            }
            else
            {
                return;
            }

            fullRedraw = true;

        }
        else
        {

            if (event == 1)
            {

                if (fullRedraw)
                {
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.clipRect(0, 0, 176, 208);
                    drawScreenHeader(getText(0, 27), true);
                    String text = getText(3, 0 + this.textPageIndex);
                    if (this.textPageIndex == 0)
                    {
                        String[] args;
                        (args = new String[1])[0] = ((MIDlet) GloftOC.midlet).getAppProperty("MIDlet-Version");
                        text = formatTemplate(text, args);
                    }

                    textRenderer.drawWrapped(this.graphics, text, 106, 114, 134, 0, 0, 3);
                    if (this.textPageIndex > 0)
                    {
                        sharedArrowSprite.setSequence(5);
                        sharedArrowSprite.setPosition(106, 39);
                        // sharedArrowSprite is shared across screens, so each flag is set only for this
                        // draw and cleared right after.
                        sharedArrowSprite.setFlag(4, true);
                        sharedArrowSprite.draw(this.graphics);
                        sharedArrowSprite.setFlag(4, false);
                    }

                    if (this.textPageIndex < 8)
                    {
                        sharedArrowSprite.setSequence(5);
                        sharedArrowSprite.setPosition(106, 192);
                        sharedArrowSprite.setFlag(7, true);
                        sharedArrowSprite.draw(this.graphics);
                        sharedArrowSprite.setFlag(7, false);
                    }

                    fullRedraw = false;
                }

                // HUD icons are repainted on every draw even when the page is unchanged.
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                drawHudIcons(0, -1, 0);

            }
            else if (event == 2)
            {

                // Entering always starts on page 0 with a full redraw.
                this.textPageIndex = 0;
                fullRedraw = true;
            }
        }
    }

    private void handleHelpPages(int event, int index)
    {
        if (event == 0)
        {

            if (index != currentIndex)
            {
                return;
            }

            if ((keysPressed & 262148) != 0)
            {

                if (this.textPageIndex <= 0)
                {
                    return;
                }

                --this.textPageIndex;

            }
            else if ((keysPressed & 2097408) != 0)
            {

                // Pages run from 0 to 3, and the down-arrow test at draw time uses the same limit.
                if (this.textPageIndex >= 3)
                {
                    return;
                }

                ++this.textPageIndex;

            }
            else if ((keysPressed & 16384) != 0)
            {

                // currentIndex must be at least 1 here. The exit flag is set only when the entry
                // below is 1 and comboProgress is 0.
                if (menuStack[currentIndex - 1] == 1 && menuPage == 0)
                {
                    this.menuSoundPending = true;
                }

                popTopState();
                return;
            }
            else
            {
                return;
            }

            fullRedraw = true;

        }
        else
        {

            if (event == 1)
            {

                boolean showDownArrow;

                if (fullRedraw)
                {

                    if (menuStack[currentIndex - 1] != 27)
                    {

                        this.graphics.setClip(0, 0, 176, 208);
                        this.graphics.clipRect(0, 0, 176, 208);
                        drawScreenHeader(getText(0, 28), true);
                        String text = getText(4, 0 + this.textPageIndex);
                        textRenderer.drawWrapped(this.graphics, text, 41, 114, 130, 0, 0, 2);
                        if (this.textPageIndex > 0)
                        {
                            sharedArrowSprite.setSequence(5);
                            sharedArrowSprite.setPosition(106, 37);
                            sharedArrowSprite.setFlag(4, true);
                            sharedArrowSprite.draw(this.graphics);
                            sharedArrowSprite.setFlag(4, false);
                        }

                        if (this.textPageIndex < 3)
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
                        drawScreenHeader(getText(0, 28), true);
                        String text = getText(4, 0 + this.textPageIndex);
                        textRenderer.drawWrapped(this.graphics, text, 41, 114, 130, 0, 0, 2);
                        if (this.textPageIndex > 0)
                        {
                            sharedArrowSprite.setSequence(5);
                            sharedArrowSprite.setPosition(106, 37);
                            sharedArrowSprite.setFlag(4, true);
                            sharedArrowSprite.draw(this.graphics);
                            sharedArrowSprite.setFlag(4, false);
                        }

                        if (this.textPageIndex < 3)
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
                        sharedArrowSprite.setSequence(5);
                        sharedArrowSprite.setPosition(106, 194);
                        sharedArrowSprite.setFlag(7, true);
                        sharedArrowSprite.draw(this.graphics);
                        sharedArrowSprite.setFlag(7, false);
                    }

                    fullRedraw = false;
                }

                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                drawHudIcons(0, -1, 0);

            }
            else if (event == 2)
            {

                this.textPageIndex = 0;
                fullRedraw = true;
            }
        }
    }

    private void handleAppointmentInfo(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex && ((keysPressed & 16384) != 0
                                              || (keysPressed & 4194336) != 0))
            {

                popTopState();
                return;
            }
            else
            {
                return;
            }

        }
        else if (phase == 1)
        {

            drawScreenHeader(getText(0, 21), false);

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
                .append(dayNames[meetingMinute % 10080 / 1440])
                .append(" ").append(formatClock(meetingMinute))
                .toString();

                textRenderer.drawText(this.graphics, dateText, 41, 39, 0, 0);
                textRenderer.drawText(this.graphics, getMessage(appointmentCharacterPlace[actionIndex][1]), 41, 51, 0, 0);
                top += 29;

                this.graphics.setColor(545965);
                this.graphics.fillRect(36, 63, 140, 100);

                String actionText = getText(7, actionTable[actionIndex][0]);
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
                textRenderer.drawWrapped(this.graphics, getText(0, 37), 41, 39, 130, 0, 0, 0);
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
            clearKeys();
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

    private void handleGoalsList(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex && ((keysPressed & 16384) != 0
                                              || (keysPressed & 4194336) != 0))
            {

                // Entry 70 is pushed only while the current group still has entries. Emptying the
                // group afterwards makes the next close pop instead of pushing again.
                if (isAllDone() && sectionGoalTexts[currentSection].length > 0)
                {
                    pushState(70);
                    sectionGoalTexts[currentSection] = new int[0];
                }
                else
                {
                    popTopState();
                }
            }

        }
        else if (phase == 1)
        {

            if (fullRedraw || forceRedraw)
            {
                drawScreenHeader(getText(0, 22), true);

                int yPos = 39;
                byte group = currentSection;
                int count = sectionGoalTexts[group].length;

                for (int row = 0; row < count; ++row)
                {
                    String text = getText(7, sectionGoalTexts[group][row]);
                    // the 65536 flag returns the wrapped line count
                    int height = 12 * (textRenderer.drawWrapped(this.graphics, text, 41, yPos, 130, 0, 12, 65536) - 1) + 12 + textRenderer.font.cursorY;
                    // The highlight starts 6px above the text. With yPos 39 and height 41, y is 33
                    // and the next row starts at 33 + 41 + 14 = 88.
                    int y = yPos - 6;

                    // highlighted row
                    if (row < goalsDone.length && goalsDone[row])
                    {
                        this.graphics.setColor(0x00FFFFFF);
                        this.graphics.fillRect(0, y, 33, height);

                        this.graphics.setColor(0x00F1601A);
                        this.graphics.fillRect(36, y, 140, height);

                        sharedArrowSprite.setSequence(1);
                        sharedArrowSprite.setPosition(9, y + (height >> 1));
                        sharedArrowSprite.draw(this.graphics);
                    }

                    textRenderer.drawWrapped(this.graphics, text, 41, yPos, 130, 0, 12, 0);
                    yPos = y + height + 14;
                }

                if (count == 0)
                {
                    textRenderer.drawText(this.graphics, getText(0, 89), 41, 39, 0, 0);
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

            // While newGoalCompleted is set, entering restarts sound 9. Phase 3 clears the flag.
            if (newGoalCompleted)
            {
                stopAudio();
                playEffect(9, true);
            }

            fullRedraw = true;
            clearKeys();
            return;

        }
        else
        {
            if (phase == 3)
            {
                resumeGame();
                newGoalCompleted = false;
            }
            else if (phase == 4)
            {
                fullRedraw = true;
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

            if (drawPhase == currentIndex && (keysPressed & 16384) != 0)
            {

                popTopState();
                return;
            }
            else
            {
                return;
            }

        }
        else if (phase == 1)
        {

            drawScreenHeader(getText(0, 24), true);

            int shown = 0;
            int yPos = 43;

            for (int unit = 0; unit < 4; ++unit)
            {
                // Only the low four bits of purchasedMask count, one row per set bit at 40px steps. A
                // mask of 0b0101 places units 0 and 2 at y 43 and 83.
                if ((purchasedMask & 1 << unit) != 0)
                {

                    drawIconButton(unit, 5, yPos);
                    textRenderer.drawText(this.graphics, unitNames[unit], 42, yPos, 0, 0);
                    String label = (new StringBuffer())
                    .append(statNames[unitBonusStats[unit]])
                    .append(" ")
                    .append(getText(0, 32))
                    .toString();
                    textRenderer.drawText(this.graphics, label, 42, yPos + 11, 0, 0);

                    yPos += 40;
                    ++shown;
                }
            }

            if (shown == 0)
            {
                textRenderer.drawWrapped(this.graphics, getText(0, 69), 42, 40, 128, 0, 0, 0);
            }

            drawHudIcons(0, -1, 0);

        }
        else if (phase == 2)
        {
            // The loadPack and closeStream calls enclose the dialog sprite load, in the same
            // pattern as loading step 9.
            loadPack(10, false);
            dialogLayer = new SpriteNode(7);
            closeStream();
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
                // letterPortraitLoaded is cleared in phase 2, so until it is set again, each update
                // pushes entry 69 instead of handling keys.
                if (!letterPortraitLoaded)
                {
                    pushState(69);
                    return;
                }

                if (letterMaxScroll > 0)
                {
                    // Scrolling reads sampledKeys while closing reads keysPressed. Each press moves
                    // 96px, clamped to 0..letterMaxScroll.
                    if ((sampledKeys & 262148) != 0)
                    {
                        letterScrollY -= 96;
                        if (letterScrollY < 0)
                        {
                            letterScrollY = 0;
                        }

                        fullRedraw = true;
                    }
                    else if ((sampledKeys & 2097408) != 0)
                    {
                        letterScrollY += 96;
                        if (letterScrollY > letterMaxScroll)
                        {
                            letterScrollY = letterMaxScroll;
                        }

                        fullRedraw = true;
                    }
                }

                if ((keysPressed & 16384) != 0 || (keysPressed & 4194336) != 0)
                {
                    popTopState();
                    return;
                }
            }

        }
        else if (phase == 1)
        {
            // This draws only when the entry is on top and a redraw is pending.
            if (drawPhase != currentIndex || !fullRedraw)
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

            textRenderer.drawText(this.graphics, getText(0, 107), 88, 5, 0, 1);
            String clockText = formatClock(currentMinute);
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

            if (letterMaxScroll > 0)
            {
                if (letterScrollY > 0)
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

                if (letterScrollY < letterMaxScroll)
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
            // Every content y below subtracts letterScrollY. The clip cuts scrolled content at the inner
            // frame.
            this.graphics.clipRect(8, 29, 160, 153);

            this.graphics.setColor(0x006B96DA);
            this.graphics.fillRect(12, 37 - letterScrollY, 70, 82);

            SpriteNode main;
            if ((main = portraitSprites[letterSender]) != null)
            {
                main.setFlag(1, false);
                main.setPosition(12, 119 - letterScrollY);
                main.draw(this.graphics);
            }

            smallFont.drawText(this.graphics, getText(0, 109), 86, 53 - letterScrollY, 0, 32);
            optionsSprite.setSequence(1);
            optionsSprite.setPosition(86, 65 - letterScrollY);
            optionsSprite.draw(this.graphics);
            smallFont.drawText(this.graphics, getText(0, 110), 106, 65 - letterScrollY, 0, 32);

            // spacer
            this.graphics.setColor(0x00000000);
            this.graphics.fillRect(86, 79 - letterScrollY, 68, 1);

            optionsSprite.setSequence(2);
            optionsSprite.setPosition(86, 77 - letterScrollY);
            optionsSprite.draw(this.graphics);
            smallFont.drawText(this.graphics, (new StringBuffer()).append(getText(0, 111)).append(" ").append(characterNames[letterSender]).toString(), 96, 77 - letterScrollY, 0, 32);

            smallFont.layoutText(this.graphics, letterText, labelXs, 86 - letterScrollY, labelYs, 0, 12, 0);

            // reset clip
            this.graphics.setClip(0, 0, 176, 208);
            this.graphics.clipRect(0, 0, 176, 208);
            fullRedraw = false;

        }
        else if (phase == 2)
        {
            letterScrollY = 0;
            // measure the wrapped text without drawing it
            int lines = smallFont.layoutText(null, letterText, labelXs, 86, labelYs, 0, 12, 65536);
            // Example: 10 lines with cursorY 8 give 9 * 12 + 8 - 1 = 115px of text, so letterMaxScroll
            // = 115 - 96 + 6 = 25. Text that fits gives letterMaxScroll <= 0, which disables scrolling
            // and the arrows.
            int height = (lines - 1) * 12 + smallFont.font.cursorY - 1;
            letterMaxScroll = height - 96 + 6;

            letterPortraitLoaded = false;
            fullRedraw = true;
            pauseGame();
            clearKeys();
            return;

        }
        else
        {
            if (phase == 3)
            {
                // letterText is dropped here and must be set again before the next phase 2 measures
                // it.
                letterText = null;
                releaseLayers(false);
                resumeGame();
            }
            else if (phase == 4)
            {
                fullRedraw = true;
                pauseGame();
            }
        }
    }

  /**
   * phase 0 runs logic, 1 draws, 2 allocates sprites and resets camera and
   * screen size, 3 releases objects, unit 0 and the layers.
   */
  private void handleGameSession(int phase, int stackIndex) {
    if(phase == 0) {
      if(pauseRequested) {
        // Keeps state 27 from being pushed twice while it is already on top. The request is
        // cleared either way.
        if(menuStack[currentIndex] != 27) {
          stopAudio();
          pushState(27);
        }
        pauseRequested = false;
        return;
      }
      if(!inTransition) {
        // Subtracting 71 per frame drops below zero about every 21 frames (1500 / 71 ≈ 21.1). The
        // overshoot carries into the next cycle.
        this.minuteCountdown -= 71;
        // a full cycle of 1500 advances the game clock by one minute
        if(this.minuteCountdown < 0 || GameCanvas.wakeUp) {
          // When meetingMinute forces a step, a non-negative counter is first reduced modulo 1500, so
          // adding 1500 keeps it below 3000.
          if(this.minuteCountdown >= 0) {
            this.minuteCountdown %= 1500;
          }
          this.minuteCountdown += 1500;
          setCurrentTime(GameCanvas.currentMinute + 1);
        }
        GameCanvas.wakeUp = false;
      }
      // Only the top of the stack moves on. Level 6 goes to state 62, all others to state 9.
      if(stackIndex == currentIndex) {
        if(GameCanvas.levelIndex == 6) {
          pushState(62);
          return;
        }
        pushState(9);
        return;
      }
    } else if(phase == 1) {
      if(background != null) {
        this.graphics.drawImage(background, 0, 0, 20);
      }
    } else if(phase == 2) {
      GameCanvas.targetLevel = GameCanvas.levelIndex;
      loadPack(10, false);
      this.targetCursor = new SpriteNode(0, true);
      notificationIcon = new SpriteNode(2, true);
      closeStream();
      notificationIcon.setPosition(146, 208);
      notificationIcon.setSequence(0);
      this.targetCursor.setSequence(0);
      GameCanvas.cameraOffsetX = 0;
      GameCanvas.scrollX = 0;
      GameCanvas.screenWidth = 176;
      GameCanvas.screenHeight = 208;
      GameCanvas.actionTarget = -1;
    } else if(phase == 3) {
      clearObjects();
      releaseUnit(0);
      releaseLayers(true);
    }
  }

  private static void pauseGame() {
    GameCanvas.inTransition = true;
    setAllVisible(true);
    GameCanvas.hideScreen = true;
    GameCanvas.gamePaused = true;
  }

  private static void resumeGame() {
    GameCanvas.inTransition = false;
    setAllVisible(false);
    GameCanvas.hideScreen = false;
    GameCanvas.gamePaused = false;
  }

  private void handleLocationLoading(int phase, int stackIndex) {
    if(phase == 0) {
      if(stackIndex == currentIndex) {
        switch(GameCanvas.loaderStep) {
          case 0:
            stopAudio();
            if(GameCanvas.audioMode == 1) {
              // 20 matches the length of soundRetention. Only cells coded 1 or 10 have their player
              // released.
              for(int i = 0; i < 20; i++) {
                if(GameCanvas.soundRetention[i] == 1 || GameCanvas.soundRetention[i] == 10) {
                  releaseSound(i);
                }
              }
              // Players are preloaded only when no event is pending. The same rule gates the
              // per-level preload below.
              if(GameCanvas.pendingEvent == -1) {
                preloadSounds(GameCanvas.locationSoundIds);
              }
            }
            GameCanvas.loaderStep++;
            break;
          case 1:
            // runLoadPhase is called every frame until it returns true. fastMode counts those
            // frames and drives the bar drawn in phase 1.
            if(runLoadPhase()) {
              if(GameCanvas.changed) {
                saveOptions();
              }
              GameCanvas.loaderStep++;
            }
            GameCanvas.levelLoadProgress++;
            break;
          default:
            break;
        }
        // A collection is requested after every loading step, so released players can be reclaimed
        // before the next allocation.
        System.gc();
        if(GameCanvas.loaderStep == 2) {
          popTopState();
          if(GameCanvas.audioMode == 1 && GameCanvas.pendingEvent == -1) {
            preloadSounds(new int[] {
                GameCanvas.levelMusicIds[GameCanvas.levelIndex]
              });
          }
        }
      }
    } else if(phase == 1) {
      // pendingEvent 1, 2 and 4 add 6, 5 and 3 to levelLoadSteps. With levelLoadSteps 36 and event 1 the call is
      // drawProgress(fastMode + 6, 48).
      int i = GameCanvas.levelLoadSteps;
      if(GameCanvas.pendingEvent == 1) {
        i += 6;
      } else if(GameCanvas.pendingEvent == 2) {
        i += 5;
      } else if(GameCanvas.pendingEvent == 4) {
        i += 3;
      }
      drawProgress(GameCanvas.levelLoadProgress + 6, i + 6);
    } else if(phase == 2) {
      clearObjects();
      GameCanvas.loaderStep = 0;
      GameCanvas.levelLoadProgress = 0;
      GameCanvas.levelLoadPhase = 0;
      GameCanvas.levelLoadSteps = 36;
      GameCanvas.levelLoadItem = 0;
      loadTitleText();
    } else if(phase == 3) {
      GameCanvas.levelLoaded = true;
      // 88 is half the 176-pixel width: sequence 0 on the left half, 2 on the right.
      if(GameCanvas.actorX[0] < 88) {
        GameCanvas.actorSprites[0].setSequence(0);
      } else {
        GameCanvas.actorSprites[0].setSequence(2);
      }
      GameCanvas.actorSprites[0].setPosition(GameCanvas.actorX[0], GameCanvas.actorY[0]);
      if(GameCanvas.pendingEvent == -1) {
        clearTitleText();
      }
      this.keepLoadingTitle = false;
      nextHintText();
      clearKeys();
    }
  }

  private static void loadScript(int index) {
    // Channel entry layout: [0] is the kind. When [1] is 1, [2] indexes levelObjects. For kind 0, [2]
    // is the player.
    GameCanvas.currentScript = GameCanvas.layerEntries[index];
    GameCanvas.actionKind = GameCanvas.currentScript[0];
    if (GameCanvas.currentScript[1] == 1) {
      GameCanvas.animSprite = GameCanvas.levelObjects[GameCanvas.currentScript[2]];
    }
    int k = 0;
    if (GameCanvas.actionKind == 0) {
      GameCanvas.talkPartnerUnit = GameCanvas.currentScript[2];
      if (GameCanvas.unitTalkDialogue[GameCanvas.talkPartnerUnit] >= 0) {
        k = 1;
      }
    }
    // Time checks are skipped for a player with an attack target and for a kind with no duration.
    // j is the end minute: currentMinute 1300 plus 120 gives 1420, which is hour 23.
    if (k == 0 && GameCanvas.actionDurations[GameCanvas.actionKind] > 0) {
      int j = GameCanvas.currentMinute + GameCanvas.actionDurations[GameCanvas.actionKind];
      // Player 7 under kind 0 takes no time, so its end is now.
      if ((GameCanvas.actionKind == 0) && (GameCanvas.talkPartnerUnit == 7)) {
        j = GameCanvas.currentMinute;
      }
      // Ending at or after the deadline while actionActive is 1 and actionStep is 2, 3 or 4 blocks
      // the action with code 201.
      if (GameCanvas.actionActive == 1 && GameCanvas.actionStep >= 2
          && GameCanvas.actionStep < 5 && j >= GameCanvas.meetingMinute) {
        GameCanvas.eventPending = true;
        GameCanvas.blockDialogueId = 201;
      }
      int i = GameCanvas.currentHour;
      // hour of day at which the action would end
      int endHour = j % 1440 / 60;
      // Starting between 9:00 and 22:59 and ending between 23:00 and 7:59 blocks the action with
      // code 210. This replaces 201 when both apply.
      if ((i < 23) && (i > 8) && ((endHour >= 23) || (endHour < 8))) {
        GameCanvas.eventPending = true;
        GameCanvas.blockDialogueId = 210;
      }
    }
  }

  private void handleScriptEvent(int phase, int stackIndex) {
    if(phase == 0) {
      // The state below runs, and visibility is set, even when this state is not on top.
      dispatchState(stackIndex - 1, 0);
      setAllVisible(true);

      if(stackIndex != currentIndex) {
        return;
      }

      // Bit 0x4000 of keysPressed opens state 27 before any script work.
      if ((GameCanvas.keysPressed & 0x4000) != 0) {
        stopAudio();
        pushState(27);
        return;
      }
      if (GameCanvas.currentScript == null) {
        loadScript(pickLayerEntry());
      }
      // A pending event shows once through state 51 and then waits for autoPlay. Code 206
      // and negative codes push nothing. Without blockedInput the state closes afterwards.
      if (GameCanvas.eventPending) {
        if (!GameCanvas.autoPlay) {
          if ((GameCanvas.blockDialogueId >= 0) && (GameCanvas.blockDialogueId != 206)) {
            GameCanvas.dialogueId = GameCanvas.blockDialogueId;
            pushState(51);
          }
          return;
        }
        GameCanvas.autoPlay = false;
        GameCanvas.eventPending = false;
        if (!GameCanvas.blockedInput) {
          popTopState();
          return;
        }
      }

      // While a started action waits for actionEndMinute, the clock moves two minutes per frame.
      if ((!GameCanvas.busy) && (GameCanvas.canProceed) && (!GameCanvas.actionDone2)
          && (GameCanvas.currentMinute < GameCanvas.actionEndMinute)) {
        setCurrentTime(GameCanvas.currentMinute + 2);
      }

      if (!GameCanvas.busy) {
        GameCanvas.inTransition = true;
        // Affordability is checked once per entry. A failure sets unlockedPlaces[2] and leaves the
        // message queued by canAfford.
        if (!GameCanvas.affordChecked) {
          GameCanvas.canProceed = canAfford();
          GameCanvas.affordChecked = true;
          if (!GameCanvas.canProceed) {
            GameCanvas.unlockedPlaces[2] = 1;
          }
        }
        if ((GameCanvas.canProceed) && (!GameCanvas.actionDone2)) {
          switch (GameCanvas.actionKind) {
          case 0:
            {
              int j = GameCanvas.talkPartnerUnit;
              if (GameCanvas.unitTalkDialogue[j] >= 0) {
                if (GameCanvas.unitTalkAppointment[j] >= 0) {
                  GameCanvas.actionTarget = GameCanvas.unitTalkAppointment[j];
                }
                if ((GameCanvas.unitTalkDialogue[j] >= 0) && (GameCanvas.unitTalkDialogue[j] != 206)) {
                  GameCanvas.dialogueId = GameCanvas.unitTalkDialogue[j];
                  pushState(51);
                }
              } else {
                if (GameCanvas.talkPartnerUnit == 7) {
                  pushState(53);
                } else {
                  pushState(26);
                }
              }
              GameCanvas.busy = true;
              break;
            }

          case 3:
            if( ((GameCanvas.levelIndex == 0) && GameCanvas.unlockedPlaces[5] == 1) ||
                ((GameCanvas.levelIndex == 5) && GameCanvas.unlockedPlaces[0] == 1) ||
                ((GameCanvas.levelIndex == 5) && GameCanvas.choice == 4) ) {
              replaceState(56);
              GameCanvas.busy = true;
              break;
            }
            GameCanvas.backRequested = true;
            GameCanvas.busy = true;
            break;

          case 9:
          case 11:
          case 12:
          case 13:
          case 17:
          case 21:
            // These kinds play through their own state: 21 for 13 and 17, 22 for 9, 24 for 21, 23
            // for 11 and 12. When canStartAction later returns false, they finish here only under
            // autoPlay.
            if (!canStartAction()) {
              if (GameCanvas.changed) {
                finishAction();
                if (!GameCanvas.cancelled) {
                  setCurrentTime(GameCanvas.currentMinute + GameCanvas.actionDurations[GameCanvas.actionKind]);
                } else {
                  GameCanvas.actionLevels[GameCanvas.actionKind]--;
                }
                if (GameCanvas.actionKind == 12) {
                  // Kind 12 records the finish minute in lastContactMinutes at index currentScript[2].
                  GameCanvas.lastContactMinutes[GameCanvas.currentScript[2]] = GameCanvas.currentMinute;
                }
              }
              break;
            }

            GameCanvas.winDialogueId = -1;
            GameCanvas.lossDialogueId = -1;
            GameCanvas.difficulty = 0;
            GameCanvas.playedFromMenu = false;
            GameCanvas.cancelled = false;
            if ((GameCanvas.actionKind == 17) || (GameCanvas.actionKind == 13)) {
              pushState(21);
            }
            if (GameCanvas.actionKind == 9) {
              pushState(22);
            }
            if (GameCanvas.actionKind == 21) {
              pushState(24);
            }
            if ((GameCanvas.actionKind != 12) && (GameCanvas.actionKind != 11)) break;
            pushState(23);
            break;

          case 14:
          case 15:
            {
              int hour = GameCanvas.currentHour;
              // From 8:00 to 20:59 these kinds only show the splash. Otherwise group-1 units are
              // reset and state 68 runs.
              if ((hour < 21) && (hour >= 8)) {
                GameCanvas.showSplash = true;
                GameCanvas.busy = true;
                GameCanvas.messageReady = true;
                break;
              }

              for (int i = 0; i < GameCanvas.drawCount; i++) {
                int unit = GameCanvas.actorDrawOrder[i];
                if (GameCanvas.unitModes[unit] == 1) {
                  GameCanvas.unitLeaveMinute[unit] = -1;
                  setActorFlag(unit, 2, false);
                  setUnitMode(unit, 2);
                }
              }
              pushState(68);
              break;
            }

          case 22:
            popTopState();
            replaceState(59);
            break;

          default:
            // Other kinds wait until currentMinute reaches the actionEndMinute set by startAction, then finish.
            if (!canStartAction()) {
              if (GameCanvas.currentMinute >= GameCanvas.actionEndMinute) {
                finishAction();
              }
            } else {
              if (GameCanvas.actionKind == 7) {
                playEffect(18, true);
                break;
              }
              if ((GameCanvas.actionKind == 4) || (GameCanvas.actionKind == 5) ||
                  (GameCanvas.actionKind == 6) || (GameCanvas.actionKind == 8)) {
                playEffect(15, true);
              } else {
                playEffect(17, true);
              }
            }
            break;
          }
        }
      } else if (GameCanvas.messageCancelled) {
        GameCanvas.messageText = "";
        GameCanvas.messageCancelled = false;
      } else if (!GameCanvas.messageReady) {
        popTopState();
      }

      if (GameCanvas.messageReady) {
        if (GameCanvas.showSplash) {
          GameCanvas.dialogueId = 208;
          pushState(51);
          GameCanvas.messageReady = false;
          return;
        }

        if (!GameCanvas.canProceed) {
          GameCanvas.dialogWidth = 100;
          GameCanvas.dialogHeight = 50;
          // 88 and 104 are the centre of the 176 by 208 screen, so the 100 by 50 box sits at (38,
          // 79).
          GameCanvas.dialogX = (88 - (GameCanvas.dialogWidth >> 1));
          GameCanvas.dialogY = (104 - (GameCanvas.dialogHeight >> 1));
          GameCanvas.dialogText = GameCanvas.messageText;
          pushState(50);
          GameCanvas.messageReady = false;
          return;
        }
        if ((GameCanvas.actionKind == 14) || (GameCanvas.actionKind == 15) ||
            (GameCanvas.actionKind == 22)) {
          GameCanvas.messageReady = false;
          return;
        }
        // These kinds show no reward dialog unless miniGameWon is set.
        if (((GameCanvas.actionKind == 17) || (GameCanvas.actionKind == 11) ||
            (GameCanvas.actionKind == 12) || (GameCanvas.actionKind == 9) || (GameCanvas.actionKind == 13) ||
            (GameCanvas.actionKind == 21)) &&
            (!GameCanvas.miniGameWon)) {
          GameCanvas.messageReady = false;
          return;
        }

        // Rewards are applied only in mode 0, and state 49 then shows them.
        if (GameCanvas.mode == 0) {
          prepareRewards(GameCanvas.pendingRewards, GameCanvas.pendingSlots, GameCanvas.pendingPrice);
          pushState(49);
          GameCanvas.messageReady = false;
          return;
        }
      }

    } else if(phase == 1) {
      dispatchState(stackIndex - 1, 1);
      if(stackIndex == currentIndex) {
        drawIconPair(3, -1);
      }
    } else if(phase == 2) {
      GameCanvas.busy = false;
      GameCanvas.affordChecked = false;
      GameCanvas.actionDone2 = false;
      GameCanvas.messageCancelled = false;
      // 90 arms startAction for the next action.
      GameCanvas.actionCountdown = 90;
      GameCanvas.actionEndMinute = 0;
      GameCanvas.messageText = "";
      GameCanvas.hideScreen = true;
      GameCanvas.fullClip = true;
      GameCanvas.showSplash = false;
      GameCanvas.eventPending = false;
    } else if(phase == 3) {
      GameCanvas.unitModes[0] = 0;
      GameCanvas.inTransition = false;
      GameCanvas.actorSprites[0].setFlag(65536, false);
      setAllVisible(false);
      GameCanvas.animSprite = null;
      GameCanvas.hideScreen = false;
      // actionEndMinute is brought to now. meetingMinute makes the next clock update in handleGameSession advance a
      // minute and restart the cycle.
      GameCanvas.actionEndMinute = GameCanvas.currentMinute;
      GameCanvas.wakeUp = true;
      GameCanvas.pendingRewards = null;
      GameCanvas.pendingSlots = null;
      GameCanvas.currentScript = null;
    }
  }

  private static boolean canAfford() {
    if(GameCanvas.actionDone) {
      return true;
    }
    // baseCosts is added to money, so a negative entry is a charge. The check fails when the total
    // would drop below zero, and actionDone skips it.
    if(GameCanvas.playerMoney + GameCanvas.baseCosts[GameCanvas.actionKind] < 0) {
      GameCanvas.messageText = getText(0, 50);
      GameCanvas.busy = true;
      GameCanvas.messageReady = true;
      return false;
    }
    return true;
  }

  private boolean canStartAction() {
    return startAction(GameCanvas.actionObjectSequences[GameCanvas.actionKind],
        GameCanvas.actionHeroSequences[GameCanvas.actionKind]);
  }

  private boolean startAction(int animSequence, int unitSequence) {
    // Only the first call after handleScriptEvent sets actionCountdown to 90 sets the action up and
    // returns true. Every call decrements actionCountdown, so later calls return false and the caller
    // either waits or finishes.
    if(GameCanvas.actionCountdown == 90) {
      // -1 leaves animSprite untouched. Otherwise its flag 524288 is saved in savedObjectFlag for
      // restoreCursor, then set.
      if(animSequence != -1) {
        GameCanvas.animSprite.setSequence(animSequence);
        GameCanvas.savedObjectFlag = GameCanvas.animSprite.hasFlag(524288);
        GameCanvas.animSprite.setFlag(524288, true);
      }
      // The position saved here is restored by restoreCursor.
      GameCanvas.savedHeroX = GameCanvas.actorX[0];
      GameCanvas.savedHeroY = GameCanvas.actorY[0];
      // A actionPositions entry of (0, 0) keeps sprite 0 where it stands. Any other entry moves it
      // there and sets its depth one below the top layer found at y + 2.
      if((GameCanvas.actionPositions[GameCanvas.actionKind][0] == 0)
          && (GameCanvas.actionPositions[GameCanvas.actionKind][1] == 0)) {
        GameCanvas.actorSprites[0].setPosition(GameCanvas.actorX[0], GameCanvas.actorY[0]);
      } else {
        GameCanvas.actorX[0] = GameCanvas.actionPositions[GameCanvas.actionKind][0];
        GameCanvas.actorY[0] = GameCanvas.actionPositions[GameCanvas.actionKind][1];
        GameCanvas.actorSprites[0].setPosition(GameCanvas.actorX[0], GameCanvas.actorY[0]);
        GameCanvas.actorSprites[0].depth = findTopLayer(GameCanvas.actorX[0], 2 + GameCanvas.actorY[0]) - 1;
        SpriteNode.clearHead();
        updateObjects();
      }

      if (unitSequence >= 0) {
        GameCanvas.actorSprites[0].setSequence(unitSequence);
      }
      // actionEndMinute is the minute the action ends, and the default branch finishes once currentMinute
      // reaches it.
      GameCanvas.actionEndMinute = GameCanvas.currentMinute + GameCanvas.actionDurations[GameCanvas.actionKind];
      GameCanvas.actionCountdown -= 1;
      // Flag 65536 is set on sprite 0 only for sequence 0. Exiting handleScriptEvent clears it.
      if (unitSequence == 0) {
        GameCanvas.actorSprites[0].setFlag(65536, true);
      } else {
        GameCanvas.actorSprites[0].setFlag(65536, false);
      }

      if (GameCanvas.actionKind == 14 || GameCanvas.actionKind == 15) {
        // 480 minutes is 8:00.
        GameCanvas.wakeUpMinute = absoluteMinute(GameCanvas.currentHour > 8 ? 1 : 0, 480);
        GameCanvas.overnightStartMinute = GameCanvas.currentMinute;
      }
      return true;
    }
    GameCanvas.actionCountdown -= 1;
    return false;
  }

  private void finishAction() {
    GameCanvas.busy = true;
    restoreCursor();
    GameCanvas.messageReady = true;
    GameCanvas.pendingLoad = false;
    GameCanvas.showAllObjects = false;
    GameCanvas.messageText = " ";
    GameCanvas.pendingRewards = new byte[4];
    for(int i = 0; i < 4; i++) {
      GameCanvas.pendingRewards[i] =
          computeStat(i, GameCanvas.bonusTable[GameCanvas.actionKind][i],
              GameCanvas.actionLevels[GameCanvas.actionKind], GameCanvas.actionKind);
    }
    GameCanvas.pendingPrice = (short)computeCost(GameCanvas.actionKind);
    if(GameCanvas.actionKind == 12) {
      GameCanvas.pendingSlots = new byte[9];
      byte slot = GameCanvas.currentScript[2];
      GameCanvas.pendingSlots[slot] = scaleByLevel(5, GameCanvas.actionLevels[GameCanvas.actionKind]);
    } else {
      GameCanvas.pendingSlots = null;
    }

    // The level rises only after the rewards above are computed, so they use the level before this
    // run. handleScriptEvent takes it back when the run was cancelled.
    GameCanvas.actionLevels[GameCanvas.actionKind]++;

    if (GameCanvas.sectionGoals != null) {
      for (int i = 0; i < GameCanvas.sectionGoals[GameCanvas.currentSection].length; i++) {
        if (!GameCanvas.goalsDone[i]
            && GameCanvas.sectionGoals[GameCanvas.currentSection][i][0] == 1
            && isSameKind(GameCanvas.sectionGoals[GameCanvas.currentSection][i][1], GameCanvas.actionKind)
            && ((GameCanvas.actionKind == 9 && GameCanvas.miniGameWon)
                || (GameCanvas.actionKind == 0 && GameCanvas.miniGameWon)
                || (GameCanvas.actionKind != 9 && GameCanvas.actionKind != 0))) {
          markDone(i);
        }
      }
    }
  }

  // kinds 18 and 19 count as the same kind
  private static boolean isSameKind(int kind, int otherKind) {
    if((kind != otherKind) && ((kind != 18) && (kind != 19)
        || (otherKind != 18) && (otherKind != 19))) {
      return false;
    }
    return true;
  }

  private static void restoreCursor() {
    // animSprite keeps its sequence while state 27 is on top.
    if(GameCanvas.menuStack[GameCanvas.currentIndex] != 27) {
      byte b = GameCanvas.actionObjectEndSequences[GameCanvas.actionKind];
      if(b != -1) {
        GameCanvas.animSprite.setSequence(b);
        GameCanvas.animSprite.setFlag(524288, GameCanvas.savedObjectFlag);
      }
    }
    GameCanvas.actorSprites[0].setFlag(65536, false);
    GameCanvas.actorSprites[0].setFlag(1, false);
    GameCanvas.actorX[0] = GameCanvas.savedHeroX;
    GameCanvas.actorY[0] = GameCanvas.savedHeroY;
    GameCanvas.actorSprites[0].setSequence(3);
    clearUnitPath(0);
  }

  private static byte computeStat(int statIndex, int baseValue, int kindLevel, int kindIndex) {
    int value = baseValue;
    // For kind 20, stat 1 gains playerStats[2] / 20: 45 adds 2.
    if(kindIndex == 20 && statIndex == 1) {
      value += GameCanvas.playerStats[2] / 20;
    }

    // choice selects linkedStatPairs[2 * choice] and linkedStatPairs[2 * choice + 1], and a matching stat
    // gains 1. A zero base gets no bonus here or from purchasedMask.
    if(baseValue != 0 && (GameCanvas.linkedStatPairs[(GameCanvas.choice << 1) + 0] == statIndex
        || GameCanvas.linkedStatPairs[(GameCanvas.choice << 1) + 1] == statIndex)) {
      value++;
    }
    if(baseValue != 0) {
      for(int i = 0; i < 4; i++) {
        // Each of the four purchasedMask bits whose unitBonusStats entry names this stat adds 1.
        if((GameCanvas.purchasedMask & 1 << i) != 0 && GameCanvas.unitBonusStats[i] == statIndex) {
          value++;
        }
      }
    }
    // halve once per level above the first
    for(int i = 0; i < kindLevel - 1; i++) {
      value >>= 1;
    }

    // A result rounded to zero keeps the sign of the base: base 1 at level 3 gives 0 and is
    // returned as 1. A negative value stays at -1 under the shift.
    if(value == 0) {
      if(baseValue < 0) {
        value = -1;
      } else if(baseValue > 0) {
        value = 1;
      }
    }
    return (byte)value;
  }

  private static int computeCost(int kind) {
    int j = GameCanvas.baseCosts[kind];
    if(kind == 20) {
      // Kind 20 adds a tenth of playerStats[2]. Kind 13 multiplies before dividing, so truncation
      // happens once: 50 gives 2000 / 60 = 33.
      j += GameCanvas.playerStats[2] / 10;
    }
    if(kind == 13) {
      j += GameCanvas.playerStats[0] * 40 / 60;
    }
    return j;
  }

  // returns the part of amount that keeps the slot value within 0..99
  private static byte adjustSlot(int amount, int slot) {
    // Slot 95 and amount 10 give 105, which is clamped to 99, so 4 is returned.
    int j = GameCanvas.playerStats[slot] + amount;
    int clamped = Math.min(Math.max(j, 0), 99);
    return (byte)(amount - (j - clamped));
  }

  private static byte scaleByLevel(int baseValue, int kindLevel) {
    int i = baseValue;
    // The halving matches computeStat: 5 at level 3 gives 1, and at level 4 gives 0, returned as
    // 1. Level 1 or below leaves the value whole.
    for(int j = 0; j < kindLevel - 1; j++) {
      i >>= 1;
    }
    if(i == 0) {
      if(baseValue < 0) {
        i = -1;
      } else if(baseValue > 0) {
        i = 1;
      }
    }
    return (byte)i;
  }

  private static byte computeSkillValue(int player, int skill) {
    int value = GameCanvas.skillBaseValues[skill];
    if(skill == 5) {
      // Skill 5 subtracts half the delta, so delta 7 gives -3. When that half is zero, 1 is added
      // instead.
      int i = -(GameCanvas.lastLevelDrops[player] >> 1);
      if(i == 0) {
        i = 1;
      }
      value += i;
    }
    if(skill == 3) {
      // Skill 3 skips halving. At level 0 in a run not cancelled it gives 12 with goalReached or
      // -1 without, and 0 otherwise.
      if(GameCanvas.skillLevels[player][skill] == 0 && !GameCanvas.cancelled) {
        if(GameCanvas.goalReached) {
          value = 12;
        } else {
          value = -1;
        }
      } else {
        value = 0;
      }
    } else {
      int start = value;
      for(int i = 0; i < GameCanvas.skillLevels[player][skill] - 1; i++) {
        value >>= 1;
      }
      if(value == 0) {
        if(start < 0) {
          value = -1;
        } else if(start > 0) {
          value = 1;
        }
      }
    }
    return (byte)value;
  }

  // returns the part of amount that keeps the level within -99..max
  private static byte adjustStat(int amount, int unit) {
    // Level -95 and amount -10 give -105, which is clamped to -99, so -4 is returned.
    int j = GameCanvas.charLevel[unit] + amount;
    int clamped = Math.min(Math.max(j, -99), getMaxValue(unit));
    return (byte)(amount - (j - clamped));
  }

  // returns the part of amount that keeps the money at or below 9999
  private static short adjustGold(int amount) {
    // There is no lower bound, so negative amounts pass whole. Money 9990 and amount 20 return 9.
    int i = GameCanvas.playerMoney + amount;
    int clamped = Math.min(i, 9999);
    return (short)(amount - (i - clamped));
  }

    private void handleTalk(int which, int idx) {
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
                } else if (animState != 0 && (((keysPressed & 0x4000) != 0) || pauseRequested)) {
                    pushState(27);
                } else {
                    switch (animState) {
                        case 0: {
                            int pick;
                            // A result of -1 leaves the menu, -2 means the cursor moved, and 0 or
                            // more is the index of the picked entry.
                            if ((pick = handleMenuNavigation(itemIds.length, idx, 262148, 2097408, -1)) == -1) {
                                popTopState();
                            } else if (pick == -2) {
                                animFrame = itemIds[cursorPositions[idx]];
                                int origKeys;
                                origKeys = keysPressed;
                                // force a navigation step so the cursor moves past unavailable entries
                                if ((keysPressed & 0x3c0154) == 0) {
                                    keysPressed |= 0x300140;
                                }
                                // isInteractionLocked returns true for entries that cannot be chosen. This
                                // keeps stepping the cursor until it lands on a selectable entry,
                                // and the saved key state is restored afterwards.
                                while (isInteractionLocked(animFrame)) {
                                    handleMenuNavigation(itemIds.length, idx, 262148, 2097408, -1);
                                    animFrame = itemIds[cursorPositions[idx]];
                                }
                                keysPressed = origKeys;
                            } else if (pick >= 0) {
                                animFrame = itemIds[pick];
                                // Target value for the banner. The check after the switch advances
                                // currentMinute by one per call until it reaches this value.
                                serviceEndMinute = currentMinute + actionDurations[0];
                                lastContactMinutes[talkPartnerUnit] = serviceEndMinute;
                                // Item 3 has three outcomes. If the skill is already learned, the
                                // animation plays and it counts as a battle. If an unfinished node
                                // matches, it is consumed at once. Otherwise a yes/no prompt
                                // opens, and the next call pushes state 20.
                                if (animFrame == 3) {
                                    boolean hasGoal = true;
                                    if (skillLevels[talkPartnerUnit][3] != 0) {
                                        hasGoal = false;
                                    } else if (sectionGoals != null) {
                                        for (int i = 0; i < sectionGoals[currentSection].length; i++) {
                                            // Only the first node of type 0 for this player that
                                            // is not already done is consumed. Marking it done
                                            // stops it from being awarded twice.
                                            if (!goalsDone[i] && sectionGoals[currentSection][i][0] == 0 && sectionGoals[currentSection][i][1] == talkPartnerUnit) {
                                                skillLevels[talkPartnerUnit][3]++;
                                                newGoalCompleted = true;
                                                goalsDone[i] = true;
                                                byte[] exps = new byte[9];
                                                exps[talkPartnerUnit] = computeSkillValue(talkPartnerUnit, 3);
                                                setCurrentTime(serviceEndMinute);
                                                if (exps[talkPartnerUnit] != 0) {
                                                    canWin = false;
                                                    prepareRewards(null, exps, -servicePrices[animFrame]);
                                                    replaceState(49);
                                                    return;
                                                }
                                                popTopState();
                                                return;
                                            }
                                        }
                                    }

                                    if (hasGoal) {
                                        needRowRefresh = false;
                                        winDialogueId = -1;
                                        lossDialogueId = -1;
                                        difficulty = 0;
                                        actionDone = true;
                                        playedFromMenu = false;
                                        miniGameIndex = 1;
                                        return;
                                    }

                                    needRowRefresh = true;
                                }

                                // The pair is centred on the partner's position, and both actors
                                // are moved to the partner's row.
                                int midX = actorX[talkHeroActor];
                                int midY = actorY[talkHeroActor];
                                actorSprites[talkHeroActor].setSequence(heroServiceSequences[animFrame]);
                                actorSprites[talkPartnerActor].setSequence(partnerServiceSequences[animFrame]);
                                actorY[talkHeroActor] = midY;
                                actorY[talkPartnerActor] = midY;

                                int left;
                                int right;
                                if (actorX[talkHeroActor] - actorX[talkPartnerActor] > 0) {
                                    left = talkPartnerActor;
                                    right = talkHeroActor;
                                } else {
                                    left = talkHeroActor;
                                    right = talkPartnerActor;
                                }
                                int dist = 30;

                                if (animFrame == 2) {
                                    dist = 23;
                                    actorY[talkPartnerActor] += 3;
                                }
                                if (animFrame == 1) {
                                    dist = hasActorFlag(talkPartnerActor, 16) ? 14 : 19;
                                    actorY[talkPartnerActor] += 3;
                                    pairedActor[talkPartnerActor] = talkHeroActor;
                                    pairedActor[talkHeroActor] = talkPartnerActor;
                                }

                                // The actor on the left gets flag 1 cleared and the one on the
                                // right gets it set. orderPieces repeats this after the sequences
                                // change.
                                actorSprites[left].setFlag(1, false);
                                actorSprites[right].setFlag(1, true);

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
                                            ? cellObjects[ti >> 8][tx][0] : (byte) -1) > 0; ti = toCellIndex(aX, aY)) {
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
                                                ? cellObjects[ti >> 8][tx][0] : (byte) -1) > 0; ti = toCellIndex(bX, bY)) {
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

                            // While cheatCodeEntered is set and key bit 0x400 is down, the selection is
                            // bypassed and a fixed value of 25 is granted to the current player.
                            if (cheatCodeEntered && (keysPressed & 0x400) != 0) {
                                byte[] exps = new byte[9];
                                exps[talkPartnerUnit] = 25;
                                prepareRewards(null, exps, 0);
                                replaceState(49);
                            }
                            break;
                        }
                        case 1:
                            if (actorSprites[talkHeroActor].isLastFrame()) {
                                pairedActor[talkPartnerActor] = -1;
                                pairedActor[talkHeroActor] = -1;
                                actorSprites[talkHeroActor].setSequence(12);

                                // A negative result plays sound 12 and sequence 28 instead of
                                // sound 11 and sequence 27.
                                byte exp = computeSkillValue(talkPartnerUnit, animFrame);
                                if (exp >= 0) {
                                    playEffect(11, true);
                                    actorSprites[talkPartnerActor].setSequence(27);
                                } else {
                                    playEffect(12, true);
                                    actorSprites[talkPartnerActor].setSequence(28);
                                }

                                animState = 2;
                                orderPieces();
                            }
                            break;
                        case 2:
                            if (actorSprites[talkPartnerActor].isLastFrame()) {
                                byte[] exps = new byte[9];
                                exps[talkPartnerUnit] = computeSkillValue(talkPartnerUnit, animFrame);

                                // This is the total number of times the player has learned any of
                                // the six items. Five or more marks the player as the veteran.
                                int aliveCount = 0;
                                for (int i = 0; i < 6; i++) {
                                    aliveCount += skillLevels[talkPartnerUnit][i];
                                }
                                if (aliveCount >= 5) {
                                    pendingVeteran = talkPartnerUnit;
                                }

                                if (animFrame == 5) {
                                    // Zeroing lastLevelDrops makes isInteractionLocked reject item 5 for this player
                                    // afterwards.
                                    lastLevelDrops[talkPartnerUnit] = 0;
                                }

                                boolean grow = true;
                                // Item 3 counts towards the skill only when it went through the
                                // battle path.
                                if (animFrame == 3 && !needRowRefresh) {
                                    grow = false;
                                }
                                if (grow) {
                                    skillLevels[talkPartnerUnit][animFrame]++;
                                }

                                setCurrentTime(serviceEndMinute);

                                // Item 3 with no gain returns without a level load. If the skill
                                // was already learned, it pops a second state and waits 211 ticks
                                // in state 51.
                                if (animFrame != 3 || exps[talkPartnerUnit] != 0) {
                                    prepareRewards(null, exps, -servicePrices[animFrame]);
                                    replaceState(49);
                                } else {
                                    popTopState();
                                    if (skillLevels[talkPartnerUnit][3] != 0) {
                                        popTopState();
                                        dialogueId = 211;
                                        pushState(51);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if (currentMinute < serviceEndMinute) {
                        setCurrentTime(currentMinute + 1);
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
                            new StringBuffer().append(characterNames[talkPartnerUnit]).append(" (").append(getText(0, 29)).append(" ")
                            .append(charLevel[talkPartnerUnit]).append(")").toString());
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
                        String s = serviceNames[item];
                        // The price is shown only for items that cost more than zero.
                        if (servicePrices[item] > 0) {
                            s = new StringBuffer().append(s).append(" ($").append(servicePrices[item]).append(")").toString();
                        }
                        // Entries that isInteractionLocked rejects are drawn with smallFont, and the others
                        // with textRenderer.
                        SpriteNode font = isInteractionLocked(item) ? smallFont : textRenderer;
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
                sheetPackIndex = 10;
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
                talkHeroActor = 0;
                talkPartnerActor = talkPartnerUnit;
                saveUnitState(talkHeroActor);
                saveUnitState(talkPartnerActor);
                pauseGame();
                clearKeys();
                break;

            case 3:
                itemIds = null;
                actors = null;
                restoreUnitState(talkHeroActor);
                clearUnitPath(talkHeroActor);
                restoreUnitState(talkPartnerActor);
                clearUnitPath(talkPartnerActor);
                // The slots are set to -1 after release so that no later index points at a
                // released actor.
                talkHeroActor = -1;
                talkPartnerActor = -1;
                resumeGame();
                break;

            case 4:
                pauseGame();
                break;
        }
    }

    /**
     * Item 1 is hidden from the player in unitClasses[choice - 1], and item 2 is offered only to
     * that player. choice must be at least 1.
     */
    private static boolean isAllowed(int what) {
        switch (what) {
            case 1:
                if (talkPartnerUnit == unitClasses[choice - 1]) {
                    return false;
                }
                break;
            case 2:
                if (talkPartnerUnit != unitClasses[choice - 1]) {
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
     * for items 1 and 2 while the player's level is under 45, and for item 5 while lastLevelDrops is zero
     * or more. Returns false when the item is selectable.
     */
    private static boolean isInteractionLocked(int what) {
        if (playerMoney < servicePrices[what]) {
            return true;
        }
        switch (what) {
            case 1:
            case 2:
                if (charLevel[talkPartnerUnit] < 45) {
                    return true;
                }
                break;
            case 5:
                if (lastLevelDrops[talkPartnerUnit] >= 0) {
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
     * handleTalk.
     */
    private static void orderPieces() {
        SpriteNode left = actorSprites[talkHeroActor];
        SpriteNode right = actorSprites[talkPartnerActor];
        if (actorX[talkHeroActor] - actorX[talkPartnerActor] > 0) {
            left = actorSprites[talkPartnerActor];
            right = actorSprites[talkHeroActor];
        }
        left.setFlag(1, false);
        right.setFlag(1, true);
    }

	/**
	 * Handles one event for the menu at stack position section: 0 reads input, 1 paints, 2 runs on
	 * opening, 3 on closing, and 4 marks everything for redraw and pauses. The screen below is
	 * updated and painted first so the menu sits over it. Input is only read while this menu is on
	 * top.
	 */
	private void handlePauseMenu(int id, int section) {
		if (id == 0) {
			dispatchState(section - 1, 0);
			if (section == currentIndex) {
				int prevKeyMask = 262148;
				int nextKeyMask = 2097408;


				// muteSelectClick is set only while navigation runs with the music toggle entry focused.
				if (branchTarget == 0 && choiceIds[cursorPositions[section]] == 5) {
					muteSelectClick = true;
				}
				int n = handleMenuNavigation(choiceIds.length, section, prevKeyMask, nextKeyMask, -1);
				muteSelectClick = false;
				// A result of -1, or any selection from an empty list, counts as backing out.
				// Other negative results do nothing.
				if (n != -1 && (n < 0 || choiceIds.length != 0)) {
					if (n >= 0) {
						switch (branchTarget) {
						case 0:
						case 3:
							switch (choiceIds[n]) {
							case 0:
								// pauseMenuDepth is cleared before the pop so nested submenus are
								// dropped along with the menu.
								pauseMenuDepth = 0;

								popTopState();
								// After the pop, menuStack[currentIndex] is the screen underneath.
								// Track 13 restarts unless that screen is in the state listed for
								// it.
								if ((menuStack[currentIndex] == 21
										&& catchGamePhase != 4)
										|| (menuStack[currentIndex] == 19 && !raceResultShown)
										|| (menuStack[currentIndex] == 24 && cellRunPhase != 2)
										|| (menuStack[currentIndex] == 22 && memoryGamePhase != 5)
										|| (menuStack[currentIndex] == 20 && laneGamePhase != 2)) {

									playAudio(13, true, true);
								}
								break;
							case 10:
								pushPauseMenu(3);
								break;

							case 2:
								pushState(31);
								break;
							case 1:
								pushState(32);
								break;
							case 11:
								pushPauseMenu(4);
								break;
							case 12:
								pushPauseMenu(5);
								break;
							case 13:
								pushPauseMenu(1);
								break;
							case 4:
								pushState(33);
								break;
							case 5:
								musicOn = !musicOn;
								if (musicOn) {
									playEffect(2, false);
								} else {
									stopAudio();
								}
								fullRedraw = true;
								// When the screen below is 20, 21, 22 or 24, redrawGameHeader is also
								// set so it repaints under the changed label.
								if (menuStack[currentIndex - 1] == 20
										|| menuStack[currentIndex
												- 1] == 22
										|| menuStack[currentIndex
												- 1] == 21
										|| menuStack[currentIndex - 1] == 24) {
									redrawGameHeader = true;
								}
								break;
							case 6:
								pushState(4);
								break;
							case 7:

								confirmQuitGame = true;
								pushState(58);
								menuSoundPending = true;
								break;
							case 8:
								confirmQuitGame = true;
								confirmExitApp = true;
								pushState(58);
								break;
							case 15:
								for (int k = 0; k < 7; k++) {
									unlockedPlaces[k] = 1;
								}
								break;
							case 3:
								// While characterListDisabled is set, entry 3 is drawn in the small font and
								// selecting it does nothing.
								if (!characterListDisabled) {
									pushPauseMenu(2);
								}
								break;
							case 16:
								setCurrentTime(currentMinute + 60);
								fullRedraw = true;
								break;

							case 18:
								int chosenDelay;
								popTopState();
                                // Choices 1, 4, 2 and 3 map to delays 58, 70, 81 and 91. Any other
                                // choice returns after the pop without opening screen 51.
                                if (choice == 1) {
                                    chosenDelay = 58;
                                } else if (choice == 4) {
                                    chosenDelay = 70;
                                } else if (choice == 2) {
                                    chosenDelay = 81;
                                } else {
                                    if (choice != 3) {
										return;
                                    }
                                    chosenDelay = 91;
                                }
                                dialogueId = chosenDelay;
								pushState(51);
                                return;

							case 17:
								saveGame();
								// setSection only runs when currentSection is at least 1.
								int question = currentSection - 1;
								if (question >= 0) {
									setSection(question);
									if (currentSection == 2) {
										goalsDone[0] = true;
									}
								}
								break;
							case 19:
								if (sectionGoals != null) {
									for (int k = 0; k < sectionGoals[currentSection].length; k++) {
										if (!goalsDone[k]) {
											markDone(k);
										}
									}
								}
								if (actionActive == 1) {
									// Worked example: currentMinute 100 and meetingMinute 130 give dx 30, so
									// meetingMinute becomes 160 (currentMinute + 60) and reminderMinute moves by the
									// same 30.
									int dx = currentMinute + 60 - meetingMinute;
									meetingMinute += dx;
									reminderMinute += dx;
								}
								saveGame();
								return;
                            case 9:
                                pauseMenuDepth = 0;
                                stopAudio();
                                popTopState();
                                if (menuStack[currentIndex] == 22) {
                                    finishStage();
                                } else if (menuStack[currentIndex] == 24) {
                                    checkLevelEnd();
                                } else if (menuStack[currentIndex] == 21) {
                                    endCatchGame();
                                } else if (menuStack[currentIndex] == 19) {
                                    endRacingGame();
                                } else if (menuStack[currentIndex] == 20) {
                                    endLaneGame();
                                } else if (menuStack[currentIndex] == 23) {
                                    endGame23();
                                }
                                break;
							default:
								break;
							}
							break;
						case 2:
							int question = findMoveDirection(choiceIds[n]);
							dialogueCharacter = choiceIds[n];
							dialogArgs = new String[] {
									String.valueOf(choiceIds[n]),
									actionNames[question],
									getMessage(question),
									String.valueOf(choiceIds[n]) };
							if (question == 1) {
								if (choice == 3 || choice == 2) {
									dialogArgs[2] = getText(0, 99);
								} else if (choiceIds[n] == 2) {
									dialogArgs[2] = getText(0, 98);
								}
							}
							pauseMenuDepth = 0;
							popTopState();
							dialogueId = 207;
							pushState(51);
							break;
						case 4:
							// Entry codes pack two values as option * 3 + variant, matching the 18
							// entries built in loadPauseMenu. For example, 14 gives miniGameIndex 4 and
							// difficulty 2.
							miniGameIndex = choiceIds[n] / 3;
							difficulty = choiceIds[n] % 3;
							actionDone = true;
							winDialogueId = lossDialogueId = -1;
							pauseMenuDepth = 0;
							popTopState();
							break;
						default:
							break;
						}
					}
				} else {
					switch (branchTarget) {
					case 0:
						pauseMenuDepth = 0;
						popTopState();
						if ((menuStack[currentIndex] == 21
								&& catchGamePhase != 4)
								|| (menuStack[currentIndex] == 19 && !raceResultShown)
								|| (menuStack[currentIndex] == 24 && cellRunPhase != 2)
								|| (menuStack[currentIndex] == 22
										&& memoryGamePhase != 5)
								|| (menuStack[currentIndex] == 20 && laneGamePhase != 2)) {

							playAudio(13, true, true);
						}
						break;
					case 5:
					case 1:
					case 4:
						popPauseMenu();
						break;
					case 3:
					case 2:
						popPauseMenu();
						break;
					default:
						break;
					}
				}

				// Left/right keys adjust the value of the focused entry
				boolean flag = false;
				switch (branchTarget) {
				case 3:
					switch (choiceIds[cursorPositions[section]]) {
					case 14:

						if ((sampledKeys & 0x80010) != 0) {
							// Money moves in steps of 10 for each handled key.
							setMoney(playerMoney - 10);
							flag = true;
						}
						if ((sampledKeys & 0x100040) != 0) {
							setMoney(playerMoney + 10);
							flag = true;
						}
						break;
					default:
						break;
					}
					break;


				case 1:
					if ((sampledKeys & 0x80010) != 0) {
						adjustValue(
								choiceIds[cursorPositions[section]],
								charLevel[choiceIds[cursorPositions[section]]] - 1);
						flag = true;
					}
					if ((sampledKeys & 0x100040) != 0) {
						adjustValue(
								choiceIds[cursorPositions[section]],
								charLevel[choiceIds[cursorPositions[section]]] + 1);
						flag = true;
					}
					break;
				case 5:

					if ((sampledKeys & 0x80010) != 0) {
						setValue(cursorPositions[section],
								playerStats[cursorPositions[section]] - 1);
						flag = true;
					}
					if ((sampledKeys & 0x100040) != 0) {
						setValue(cursorPositions[section],
								playerStats[cursorPositions[section]] + 1);
						flag = true;
					}
					break;
				default:
					break;
				}
				if (flag) {
					fullRedraw = true;
				}
			}
		} else if (id == 1) {
			// Background panels and side columns repaint only when fullRedraw is set. The item
			// list below repaints on every call.
			if (fullRedraw) {
				dispatchState(section - 1, 1);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.setColor(0xffffff);
				graphics.fillRect(14, 8, 148, 179);
				graphics.setColor(0x146ad3);
				graphics.fillRect(137, 9, 24, 177);
				if (!choiceShown) {
					int j = 23;
					// Four slot values are drawn from y 23 in 32 px steps, and money follows at
					// 151 (23 + 4 * 32).
					for (int i = 0; i < 4; i++) {
						statIconSprite.setSequence(0 + i);
						statIconSprite.setPosition(149, j);

						statIconSprite.drawClipped(graphics);
						textRenderer.drawText(graphics, "" + playerStats[i], 149,
								j + 12, 0, 1);
						j += 32;
					}
					statIconSprite.setSequence(4);
					statIconSprite.setPosition(149, 151);

					statIconSprite.drawClipped(graphics);
					textRenderer.drawText(graphics, "" + playerMoney, 149, 163,
							0, 1);
				}
				graphics.setColor(0x146ad3);
				graphics.fillRect(15, 9, 24, 177);
				if (!choiceShown) {
					int j = 23;
					for (int i = 0; i < 6; i++) {
						// The current choice gets no icon, so when choice is in 1..6, five icons
						// are drawn 32 px apart.
						if (1 + i != choice) {
							unitIconSprite.setSequence(i);
							unitIconSprite.setPosition(27, j);

							unitIconSprite.drawClipped(graphics);
							textRenderer.drawText(graphics, ""
									+ charLevel[1 + i], 27, j + 12,
									0, 1);
							j += 32;
						}
					}
				}
				graphics.setColor(0x1f83ff);
				graphics.fillRect(40, 9, 96, 11);
				textRenderer.drawText(graphics, getText(0, 56),
						88, 14, 0, 3);
				graphics.setColor(0);
				graphics.fillRect(18, 187, 144, 4);
				graphics.fillRect(162, 12, 4, 179);
				drawHudIcons(0, 2, 0);

				fullRedraw = false;
			}
			graphics.setColor(0x0854ad);
			graphics.fillRect(40, 22, 96, 164);
			// Rows are 16 px apart starting at y 26. With ten entries the last highlight ends at
			// 170 + 14 = 184, inside the panel that stops at 186.
			int j = 26;
			for (int i = 0; i < choiceIds.length; i++) {
				if (cursorPositions[section] == i) {
					graphics.setColor(0xf1601a);
					graphics.fillRect(45, j, 86, 14);
				}
				String s = choiceValues[i];
				if (choiceIds[i] == 5) {
					s = formatTemplate(s, new String[] { getText(0,
							musicOn ? 77 : 78) });
				}
				(characterListDisabled && choiceIds[i] == 3 ? smallFont
						: textRenderer).drawText(graphics, s, 50, j + 7,
						0,
						2);


				j += 16;
			}
			// An empty move list shows a message instead of rows.
			if (choiceIds.length == 0 && branchTarget == 2) {
				textRenderer.drawWrapped(graphics, getText(0, 100), 88,
						26, 86, 0, 0,
						1);
			}
		} else if (id == 2) {
			pauseGame();
			stopAudio();
			redrawGameHeader = true;
			fullClip = true;
			fullRedraw = true;
			// Only screens 8, 9, 25 and 26 underneath get the full menu with side columns. Every
			// other screen gets the compact list.
			choiceShown = (menuStack[currentIndex - 1] != 9
					&& menuStack[currentIndex - 1] != 8
					&& menuStack[currentIndex - 1] != 25 && menuStack[currentIndex - 1] != 26);

			loadPauseMenu(0);
			clearKeys();
		} else if (id == 3) {
			// The lists are dropped so the next opening rebuilds them in loadPauseMenu.
			choiceIds = null;
			choiceValues = null;
			choiceShown = false;
			characterListDisabled = false;
			resumeGame();
		} else if (id == 4) {
			fullRedraw = true;
			updateStateBelow = true;
			pauseGame();
			fullClip = true;
			redrawGameHeader = true;
		}
	}

	// Remembers the current menu and its cursor, then opens another menu
	private static void pushPauseMenu(int newType) {
		// pauseMenuDepth is the submenu depth and indexes both save arrays, so every pushPauseMenu must
		// pair with a popPauseMenu.
		pauseSavedCursors[pauseMenuDepth] = cursorPositions[currentIndex];
		pauseSavedTypes[pauseMenuDepth] = branchTarget;
		pauseMenuDepth++;
		loadPauseMenu(newType);
	}

	/**
	 * Reopens the saved menu type, whose loadPauseMenu resets the cursor, then restores the saved
	 * cursor on top of that.
	 */
	private static void popPauseMenu() {
		pauseMenuDepth--;
		loadPauseMenu(pauseSavedTypes[pauseMenuDepth]);
		cursorPositions[currentIndex] = pauseSavedCursors[pauseMenuDepth];
	}

	/**
	 * Builds choiceIds and choiceValues for a menu type and puts the cursor on the first
	 * entry.
	 */
	private static void loadPauseMenu(int type) {
		branchTarget = type;
		cursorPositions[currentIndex] = 0;
		boolean hasDescriptions = false;
		characterListDisabled = false;
		byte[] items;
		switch (branchTarget) {
		case 0:
			if (choiceShown) {
				if (pendingEvent == -1) {
					items = new byte[] { 0, 9, 5, 6, 7, 8 };
				} else {
					items = new byte[] { 0, 5, 6, 7, 8 };
				}
			} else if (cheatCodeEntered) {
				items = new byte[] { 0, 1, 2, 3, 4, 5, 6, 10, 7, 8 };
			} else {
				items = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
			}
				choiceIds = items;
			// characterListDisabled depends on the screen below: 25, 26, or 51 opened with dialogueId 200.
			characterListDisabled = (menuStack[currentIndex - 1] == 25
					|| menuStack[currentIndex - 1] == 26 || (menuStack[currentIndex - 1] == 51 && dialogueId == 200));
			hasDescriptions = true;
			break;
		case 3:
			choiceIds = new byte[] { 12, 13, 14, 16, 15, 17, 18, 19 };

				hasDescriptions = true;
			break;
		case 2:
			// Matching entries are counted first so both arrays are sized exactly, then filled
			// using the same filter.
			int n = 0;
			for (int k = 1; k < 9; k++) {
				if (k != choice && k != 8
						&& findMoveDirection(k) != -1) {
					n++;
				}
			}
			choiceIds = new byte[n];
			choiceValues = new String[n];
			n = 0;
			for (int k = 1; k < 9; k++) {
				if (k != choice && k != 8
						&& findMoveDirection(k) != -1) {
					choiceIds[n] = (byte) k;
					choiceValues[n] = characterNames[k];
					n++;
				}
			}
			break;
		case 1:
			// The five slots hold codes 1..6 minus choice, so choice must be one of 1..6.
			choiceIds = new byte[5];
			choiceValues = new String[5];
			n = 0;
			for (int k = 1; k <= 6; k++) {
				if (k != choice) {
					choiceIds[n] = (byte) k;
					choiceValues[n] = characterNames[k];
					n++;
				}
			}
			break;
		case 4:
			choiceIds = new byte[18];
			choiceValues = new String[18];
			for (int k = 0; k < 18; k++) {
				choiceIds[k] = (byte) k;
				choiceValues[k] = miniGameNames[k / 3] + " (" + difficultyNames[k % 3] + ")";
			}
			break;
		case 5:
			choiceIds = new byte[4];
			choiceValues = new String[4];
			for (int k = 0; k < 4; k++) {
				choiceIds[k] = (byte) k;
				choiceValues[k] = statNames[k];
			}
			break;
		default:
			break;
		}
		// For these types the labels come from descriptions, indexed by entry code, and replace
		// any earlier texts.
		if (hasDescriptions) {
			choiceValues = new String[choiceIds.length];
			for (int k = 0; k < choiceIds.length; k++) {
				choiceValues[k] = descriptions[choiceIds[k]];
			}
		}
	}

	/**
	 * Opens screen 27 unless it is already on top, and clears the flag either way. Returning true
	 * tells the caller the pending action was used on this call.
	 */
	private boolean consumePending() {
		if (pauseRequested) {
			if (menuStack[currentIndex] != 27) {
				stopAudio();
				pushState(27);
			}
			pauseRequested = false;
			return true;
		}
		return false;
	}

	private static void processQueuedKeys() {
		// A win takes precedence over a failure. Each flag is cleared so its track plays only
		// once.
		if (winSoundPending) {
			playEffect(9, true);
			winSoundPending = false;
		} else if (lossSoundPending) {
			playEffect(14, true);
			lossSoundPending = false;
		}
	}





	/**
	 * The loading steps are spread over update calls: the second selects sound 8, the third
	 * creates the sprite for branchTarget, and the fourth closes the resource, starts the
	 * transition and pops. backPresses is reset on opening.
	 */
	private void handlePortraitLoading(int event, int section) {
		if (event == 0) {
			dispatchState(section - 1, 0);
			if (section == currentIndex) {
				menuType++;
				if (menuType == 2) {
					loadPack(8, false);
				} else if (menuType == 3) {
					createSprite(backPresses, false);
				} else if (menuType == 4) {
					closeStream();
					startTransition();
					popTopState();
				}
			}
		} else if (event == 1) {
			dispatchState(section - 1, 1);
			if (section == currentIndex) {
				drawProgressBar();
			}
		} else if (event == 2) {
			menuType = 0;
			redrawTextBox = false;
			inTransition = true;
			setAllVisible(true);
		} else if (event == 3) {
			redrawTextBox = true;
			inTransition = false;
			setAllVisible(false);
			clearKeys();
		}
	}

	/**
	 * Appends item unless it is already present. actorSpawnCount is the count of queued entries, and the
	 * queue holds 9.
	 */
	private static void addUniqueItem(int item) {
		boolean found = false;
		for (int k = 0; k < actorSpawnQueue.length; k++) {
			if (actorSpawnQueue[k] == item) {
				found = true;
				break;
			}
		}
		if (!found) {
			actorSpawnQueue[actorSpawnCount++] = (byte) item;
		}
	}

	private void handleActorPlacement(int event, int section) {
		if (event == 0) {
			dispatchState(section - 1, 0);
			if (section == currentIndex) {
				// Nothing spawns on the first update. From the second update on, each one spawns
				// queue entry spawnStep - 2.
				if (++spawnStep >= 2) {
					byte type = actorSpawnQueue[spawnStep - 2];
					int slot = allocateSlot();
					if (slot >= 0) {
						setUnitMode(type, 1);
						initActor(type, slot);
						if (blockedInput) {
							// Under blockedInput the actor starts and ends at actorHomeX, actorHomeY,
							// so it does not travel.
							actorTargetX[type] = actorX[type] = actorHomeX;
							actorTargetY[type] = actorY[type] = actorHomeY;
						}
						actorSprites[type].setFlag(65536, confirmed);
					}
				}
				// Ends after the last entry. With 3 queued, updates 2, 3 and 4 spawn entries 0..2,
				// and the fourth also clears the queue and pops. With an empty queue it closes on
				// the first update.
				if (spawnStep == actorSpawnCount + 2 - 1) {
					actorSpawnCount = 0;
					actorSpawnQueue = new byte[9];
					popTopState();
				}
			}
		} else if (event == 1) {
			dispatchState(section - 1, 1);
			if (section == currentIndex) {
				drawProgressBar();
			}
		} else if (event == 2) {
			spawnStep = 0;
			fullRedraw = true;
			pauseGame();
		} else if (event == 3) {
			resumeGame();
			advanceDialogue = true;
			clearKeys();
		}
	}

   // Phase 0 updates, phase 1 paints, phases 2 to 4 reset or resume the screen at stack position d.
   private void handleLocationView(int p, int d) {
      if(p == 0) {
         this.dispatchState(d - 1, 0);
         if(levelLoaded) {
            // levelEventChecked limits this to once per activation. Phase 2 and the autoPlay branch reset
            // it.
            if(!levelEventChecked) {
               levelEventChecked = true;
               int queued = this.arrivalDialogueIds[this.targetLevel];
               this.arrivalDialogueIds[this.targetLevel] = 0;
               // queued must be positive and not 206. The slot is zeroed before this check, so a
               // stored value triggers the delay screen only once.
               if(queued != 0 && queued >= 0 && queued != 206) {
                  this.dialogueId = queued;
                  this.pushState(51);
               }
            }

            GameCanvas.updateObjects();
         }

         SpriteNode.updateAll();
         // Only the screen on top of the stack runs the game logic below. Lower screens stop after
         // their objects are updated.
         if(d != this.currentIndex) {
            return;
         }

         if(!levelLoaded) {
            this.pushState(10);
            return;
         }

         if(this.startLevelMusic) {
            if(levelMusicIds[levelIndex] != -1) {
               playEffect(levelMusicIds[levelIndex], true);
            }

            this.startLevelMusic = false;
         }

         if(pendingEvent >= 0) {
            actionDone = true;
            miniGameIndex = pendingEvent;
         }

         if(actionDone) {
            this.openScene();
            return;
         }

         if(cheatCodeEntered) {
            if((this.sampledKeys & 1024) != 0) {
               GameCanvas.setCurrentTime(currentMinute + 60);
            } else if((this.sampledKeys & 2048) != 0) {
               GameCanvas.setMoney(playerMoney + 25);
            }
         }

         if(backRequested && !fastMode) {
            this.replaceState(37);
            return;
         }

         // choice is used as a 1-based index into homeLevels, sleepObjectSheetIds and unitRanks, so it must
         // be at least 1.
         if(fastMode && levelLoaded && levelIndex == homeLevels[choice - 1]) {
            GameCanvas.resetLayers();
            if(choice == 4) {
               addLayerEntry(15, -1, 0);
            } else {
               int group = GameCanvas.findObjectByGroup(sleepObjectSheetIds[choice - 1]);
               addLayerEntry(14, 1, group);
            }

            setUnitModeOnly(0, 3);
            return;
         }

         GameCanvas.advanceSection();
         GameCanvas.updateSchedule();
         if(this.pendingReset) {
            this.pushState(49);
            this.pendingReset = false;
            return;
         }

         if(this.goalsListPending) {
            this.pushState(32);
            this.goalsListPending = false;
            return;
         }

         if(this.quitFlag) {
            this.pushState(31);
            this.quitFlag = false;
            return;
         }

         if(choosing) {
            confirmed = false;
            this.pushState(12);
            choosing = false;
            return;
         }

         // Runs when key bit 16384 is set or the timer armed by armTimer expires, and never on an
         // lateNoticeShown pass. notificationDeadline of -1 or 0 disables the timeout, so only a positive deadline
         // counts.
         if(((this.keysPressed & 16384) != 0 || currentMinute >= notificationDeadline && notificationDeadline > 0) && !justResumed) {
            boolean unhandled = true;
            if(this.notificationPending) {
               if(sectionEndTriggered && sectionEndTypes[currentSection] == 1) {
                  if(sectionDialogueIds[currentSection] >= 0 && sectionDialogueIds[currentSection] != 206) {
                     this.dialogueId = sectionDialogueIds[currentSection];
                     this.pushState(51);
                  }

                  unhandled = false;
               }

               if(unhandled && actionActive == 1) {
                  if(actionStep == 5) {
                     if(actionTable[actionIndex][3] >= 0 && actionTable[actionIndex][3] != 206) {
                        this.dialogueId = actionTable[actionIndex][3];
                        this.pushState(51);
                     }

                     actionStep = 6;
                     actionTarget = actionIndex;
                     unhandled = false;
                  } else if(actionStep == 1) {
                     if(actionTable[actionIndex][1] >= 0 && actionTable[actionIndex][1] != 206) {
                        this.dialogueId = actionTable[actionIndex][1];
                        this.pushState(51);
                     }

                     actionStep = 2;
                     unhandled = false;
                     this.actorSprites[0].setSequence(23);
                  }
               }

               if(unhandled) {
                  boolean advanced = false;
                  if(actionActive == 1 && actionStep == 3) {
                     actionStep = 4;
                     advanced = true;
                  }

                  if(advanced) {
                     this.pushState(31);
                     unhandled = false;
                  }
               }

               if(unhandled && pendingItems > 0) {
                  int[] entry = GameCanvas.dequeue();
                  letterText = getText(0, entry[0]);
                  letterSender = entry[1];
                  this.pushState(34);
                  unhandled = false;
               }

               // Both are cleared whichever branch handled the input, so the next armTimer call
               // sets a fresh deadline and plays the sound again.
               this.notificationPending = false;
               notificationDeadline = -1;
            }

            // A timeout that nothing handled pushes no screen; only an actual key press falls
            // through to screen 27.
            if(unhandled && (this.keysPressed & 16384) != 0) {
               this.pushState(27);
            }

            return;
         }

         if(pendingVeteran >= 0) {
            dialogueCharacter = pendingVeteran;
            this.dialogueId = 209;
            this.pushState(51);
            pendingVeteran = -1;
            return;
         }

         // Adds at most one entry per pass because of the break. A slot qualifies only if it is
         // not the current choice and more than 2880 units have passed since its last entry.
         // Passes are also spaced at least 180 units apart through lastLetterMinute.
         if(GameCanvas.allFlagsSet() && (currentMinute - lastLetterMinute > 180)) {
            for(int slot = 1; slot <= 6; ++slot) {
               if(slot != choice && currentMinute - lastContactMinutes[slot] > 2880) {
                  lastContactMinutes[slot] = currentMinute;
                  lastLetterMinute = currentMinute;
                  GameCanvas.enqueue(letterTextIds[slot - 1], slot, 1);
                  break;
               }
            }
         }

         // An action still at step 0 or 1 when meetingMinute arrives is dropped along with any pending
         // input timer.
         if(actionActive == 1 && actionStep <= 1 && meetingMinute <= currentMinute) {
            actionActive = 0;
            this.notificationPending = false;
            notificationDeadline = -1;
         }

         // Steps 1, 3 and 5 wait for input, so the timer is kept armed on every pass.
         if(actionActive == 1 && (actionStep == 1 || actionStep == 5 || actionStep == 3)) {
            GameCanvas.armTimer();
         }

         // Hysteresis: the flag turns on when any of the 9 levels drops below -10, and stays on
         // until all are back at 0 or above. A level of -5 neither sets nor clears it, so event 35
         // and event 36 are each queued once per crossing.
         if(lowCharLevel) {
            lowCharLevel = false;
            for(int i = 0; i < 9; ++i) {
               if(charLevel[i] < 0) {
                  lowCharLevel = true;
                  break;
               }
            }

            if(!lowCharLevel) {
               GameCanvas.enqueue(36, unitRanks[choice - 1], 0);
            }
         } else {
            lowCharLevel = false;
            for(int i = 0; i < 9; ++i) {
               if(charLevel[i] < -10) {
                  lowCharLevel = true;
                  break;
               }
            }

            if(lowCharLevel) {
               GameCanvas.enqueue(35, unitRanks[choice - 1], 0);
            }
         }

         if(currentMinute >= periodicLetterMinute && !lowCharLevel) {
            GameCanvas.enqueue(34, unitRanks[choice - 1], 2);
            periodicLetterMinute = GameCanvas.absoluteMinute(3, 720);
         }

         if(isAllDone() && !sectionEndTriggered && !allSectionsDone && sectionEndMinute < 0) {
            sectionEndMinute = currentMinute + sectionEndDelays[currentSection];
         }

         // A deadline of -1 means none is pending. Once it passes it is consumed, so each action
         // fires only once.
         if(sectionEndMinute > 0 && currentMinute >= sectionEndMinute) {
            sectionEndTriggered = true;
            sectionEndMinute = -1;
            // Type 0 may push the delay screen and ends the pass. Type 1 arms the input timer and
            // continues. Other types only mark the action as triggered.
            switch(sectionEndTypes[currentSection]) {
            case 0:
               if(sectionDialogueIds[currentSection] >= 0 && sectionDialogueIds[currentSection] != 206) {
                  this.dialogueId = sectionDialogueIds[currentSection];
                  this.pushState(51);
               }

               return;
            case 1:
               GameCanvas.armTimer();
               break;
            }
         }

         int hour = currentHour;
         if(hour >= 22 && hour < 23 && !lateNoticeShown) {
            this.dialogueId = 200;
            this.pushState(51);
            lateNoticeShown = true;
            return;
         }

         if(hour < 23 && hour >= 8) {
            if(hour >= 8 && hour < 23 && morningReportPending) {
               int now = GameCanvas.absoluteMinute(-1, 1380);
               // Whole hours left before overnightStartMinute, rounded down and then raised by one, and stored
               // negated. For example, 125 minutes left gives 125 / 60 + 1 = 3, stored as -3.
               int hours = (overnightStartMinute - now) / 60 + 1;
               GameCanvas.prepareRewardsWithCaption(new byte[]{0, (byte)(hours * -1), 0, 0}, null, -5, getText(0, 64));
               this.pendingReset = true;
               morningReportPending = false;
            }
         } else {
            // Unwinds the stack until screen 9 is on top before any of the out-of-hours handling.
            while(menuStack[currentIndex] != 9) {
               this.popTopState();
            }

            if(!fastMode) {
               int code;
               // Levels 5 and 0 are also treated as matching, so the comparison wraps around at
               // the ends. The match decides between code 204 and code 205.
               if(levelIndex == homeLevels[choice - 1] || (levelIndex == 5 && homeLevels[choice - 1] == 0) || (levelIndex == 0 && homeLevels[choice - 1] == 5)) {
                  morningReportPending = true;
                  code = 204;
               } else {
                  code = 205;
               }

               this.dialogueId = code;
               this.pushState(51);
               fastMode = true;
               return;
            }

            if(autoPlay) {
               if(levelIndex != homeLevels[choice - 1]) {
                  this.targetLevel = homeLevels[choice - 1];
                  levelLoaded = false;
                  levelEventChecked = false;
               }

               return;
            }
         }

         if(pendingItems > 0) {
            GameCanvas.armTimer();
         }

         // Each entry is {kind, index, threshold}. Kind 2 tests charLevel and kind 3 tests
         // playerStats, and any other kind is ignored. Entries already marked done are skipped.
         if(sectionGoals != null) {
            for(int i = 0; i < sectionGoals[currentSection].length; ++i) {
               if(goalsDone[i]) {
                  continue;
               }

               switch(sectionGoals[currentSection][i][0]) {
               case 2: {
                  byte index = sectionGoals[currentSection][i][1];
                  byte threshold = sectionGoals[currentSection][i][2];
                  if(charLevel[index] >= threshold) {
                     markDone(i);
                  }
                  break;
               }
               case 3: {
                  byte index = sectionGoals[currentSection][i][1];
                  byte threshold = sectionGoals[currentSection][i][2];
                  if(playerStats[index] >= threshold) {
                     markDone(i);
                  }
                  break;
               }
               }
            }
         }

         // These flags are cleared only when a pass reaches the end. Every early return leaves
         // them set for the next pass.
         autoPlay = false;
         changed = false;
         justResumed = false;
         return;
      }

      if(p == 1) {
         // A lower screen is clipped to the area around the top screen, chosen by the top screen's
         // id. setClip resets to the full 176x208 screen first, because clipRect only narrows the
         // current clip.
         if(d != this.currentIndex) {
            if(this.menuStack[this.currentIndex] == 21) {
               if(barsDirty) {
                  this.graphics.setClip(0, 0, 176, 208);
                  this.graphics.clipRect(121, 0, 55, 196);
               } else {
                  this.graphics.setClip(0, 0, 176, 208);
                  this.graphics.clipRect(121, 0, 55, 177);
               }
            } else if(this.menuStack[this.currentIndex] == 20) {
               if(needsRedraw) {
                  this.graphics.setClip(0, 0, 176, 208);
                  this.graphics.clipRect(0, 0, 176, 106);
               } else {
                  this.graphics.setClip(0, 0, 176, 208);
                  this.graphics.clipRect(0, 14, 176, 92);
               }
            } else if(this.menuStack[this.currentIndex] == 22) {
               this.graphics.setClip(0, 0, 176, 208);
               this.graphics.clipRect(0, 0, 176, 108);
            } else {
               this.graphics.setClip(0, 0, 176, 208);
               this.graphics.clipRect(0, 0, 176, 208);
            }
         } else if(layerEntryCount > 0 && d == this.currentIndex) {
            fullClip = false;
            this.graphics.setClip(0, 0, 176, 208);
            this.graphics.clipRect(0, 40, 176, 168);
         } else {
            if(repaintNeeded) {
               needsRedraw = true;
               repaintNeeded = false;
            }

            // A change in time, day or money forces a full repaint. Otherwise the top 22 rows are
            // kept as they are.
            clockChanged = currentMinute != lastShownMinute;
            dayChanged = currentDay != lastShownDay;
            moneyChanged = playerMoney != lastShownMoney;
            needsRedraw = needsRedraw || clockChanged || dayChanged || moneyChanged;
            if(needsRedraw) {
               this.graphics.setClip(0, 0, 176, 208);
               this.graphics.clipRect(0, 0, 176, 208);
            } else {
               this.graphics.setClip(0, 0, 176, 208);
               this.graphics.clipRect(0, 22, 176, 186);
            }

            fullClip = true;
         }

         // Lower stack positions paint before the sprites and the panel, so the topmost screen
         // draws last.
         this.dispatchState(d - 1, 1);
         SpriteNode.drawAll(this.graphics);
         if(layerEntryCount > 0 && !gamePaused && d == this.currentIndex) {
            this.positionCursor(GameCanvas.pickLayerEntry());
         }

         this.graphics.setClip(0, 0, 176, 208);
         this.graphics.clipRect(0, 0, 176, 208);
         this.drawPanel();
         if(d == this.currentIndex) {
            // Drawn while saveNoticeFrames is 0 or more, so a value of n shows the label for n + 1
            // frames. A value of -1 hides it.
            if(saveNoticeFrames >= 0) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 197, 70, 12);
               smallFont.drawText(this.graphics, getText(0, 17), 35, 201, 0, 3);
               --saveNoticeFrames;
            }

            if(layerEntryCount > 0) {
               int entry = GameCanvas.pickLayerEntry();
               boolean playerChanged = shownCardKind != layerEntries[entry][0];
               if(repaintNeeded && !playerChanged) {
                  return;
               }

               this.drawItemCard(entry);
               repaintNeeded = true;
            }
         }
      } else if(p == 2) {
         levelLoaded = false;
         backRequested = false;
         actionDone = false;
         if(this.targetCursor != null) {
            this.targetCursor.setSequence(0);
         }

         GameCanvas.setAllVisible(false);
         gamePaused = false;
         inTransition = false;
         levelEventChecked = false;
         mode = 0;
         choosing = false;
         justResumed = false;
         needsRedraw = true;
         repaintNeeded = false;
         saveNoticeFrames = -1;
         showAllObjects = false;
      } else if(p == 3) {
         GameCanvas.clearObjects();
         backRequested = false;
         actionDone = false;
      } else if(p == 4) {
         needsRedraw = true;
         repaintNeeded = false;
         justResumed = true;
      }
   }

   private void openScene() {
      actionDone = false;
      // Records whether the scene came from pendingEvent rather than the cursor. A miniGameIndex
      // outside 0 to 5 opens nothing.
      playedFromMenu = pendingEvent >= 0;
      cancelled = false;
      switch(miniGameIndex) {
      case 0:
         this.replaceState(19);
         break;
      case 1:
         this.pushState(20);
         break;
      case 2:
         this.pushState(21);
         break;
      case 3:
         this.pushState(23);
         break;
      case 4:
         this.pushState(22);
         break;
      case 5:
         this.pushState(24);
      }

   }

   /**
    * The deadline is set only when none is pending, so arming again never extends it. For example,
    * arming at currentMinute 100 gives 105. The sound plays only on the first arm after notificationPending is
    * cleared.
    */
   private static void armTimer() {
      if(notificationDeadline == -1) {
         notificationDeadline = currentMinute + 5;
      }

      if(!notificationPending) {
         playEffect(1, true);
      }

      notificationPending = true;
   }

	/**
	 * The flag selects the phase: 0 updates, 1 paints, 2 resets, 3 releases sprites and data, and
	 * 4 pauses.
	 */
	private void runRacingGame(int flag, int currentState) {
		int index = currentState;
		if (flag == 0) {
			if (consumePending()) {
				return;
			}
			dispatchState(currentState - 1, flag);
			if (currentState == currentIndex) {
				if (!raceLoaded) {
					pushState(13);
					return;
				}
				if (raceResultShown) {
					processQueuedKeys();
					if ((keysPressed & 0x408020) != 0) {
						if (dialogueId == 205) {
							if (levelIndex != homeLevels[choice - 1]) {
								targetLevel = homeLevels[choice - 1];
								levelLoaded = false;
								levelEventChecked = false;
							}
							morningReportPending = !raceWon;
						}
						if (!playedFromMenu) {
							setCurrentTime(currentMinute + 20);
							int choiceIndex = raceWon ? 0 : 1;
							arrivalDialogueIds[targetLevel] = (choiceIndex == 0) ? winDialogueId : lossDialogueId;
						}
						setPending(flag, raceWon);
						if (playedFromMenu) {
							pushState(75);
							return;
						}
						replaceState(9);
						return;
					}
				} else {
					// lane change
					if ((keysPressed & 0x100248) != 0 && targetLane < 2 && targetLaneX <= racerX) {
						racerSprite.setSequence(2);
						previousLane = targetLane;
						targetLaneX = laneCenterXs[++targetLane];
					}
					if ((keysPressed & 0x80092) != 0 && targetLane > 0 && targetLaneX >= racerX) {
						racerSprite.setSequence(3);
						previousLane = targetLane;
						targetLaneX = laneCenterXs[--targetLane];
					}

					if ((keyReleased & 0x200100) != 0) {
						racerSprite.setSequence(0);
					} else if (raceSpeed >= 14) {
						if (racerSprite.sequence == 0) {
							racerSprite.setSequence(4);
						} else if (racerSprite.sequence == 4 && racerSprite.isLastFrame()) {
							racerSprite.setSequence(5);
						}
					} else if (racerSprite.sequence == 5) {
						racerSprite.setSequence(6);
					} else if (racerSprite.sequence == 6 && racerSprite.isLastFrame()) {
						racerSprite.setSequence(0);
					}
					// The round ends only after the cooldown clears, so the last hit's blink plays
					// out first.
					if (racerLives == 0 && hitCooldown == 0) {
						endRacingGame();
						return;
					}
					if (racerX != targetLaneX) {
						// The divisor falls from 4 to 2 as speed rises, since (speed - 1) / 6 is
						// 0..2 for speeds 1..18. The slide then snaps once within 8 px.
						int div = 4 - (raceSpeed - 1) / 6;
						racerX += (targetLaneX - racerX) / div;
						if (Math.abs(targetLaneX - racerX) <= 8) {
							racerX = targetLaneX;
							racerSprite.setSequence(0);
						}
					}
					elapsedTicks++;
					travelled += raceSpeed;
					roadScrollY += raceSpeed;
					if (roadScrollY >= 34) {
						roadScrollY -= 34;
					}
					updateCollisions();

					if ((sampledKeys & 0x200100) != 0) {
						raceSpeed = Math.min(Math.max(raceSpeed - 2, 1), 18);
						accelTicks = 0;
						if (racerSprite.sequence == 5) {
							racerSprite.setSequence(6);
						} else {
							racerSprite.setSequence(1);
						}
					} else {
						// This maps speed 1..18 onto the 12 accelDelays entries. For example, speed
						// 18 gives 17 * 12 / 18 = 11, the last entry.
						int prev = (raceSpeed - 1) * 12 / 18;
						int last = raceSpeed;
						if (accelTicks >= accelDelays[prev]) {
							raceSpeed += 1;
							raceSpeed = Math.min(Math.max(raceSpeed, 1), 18);
							// While a hit cooldown runs, speed cannot rise past 5.
							if (raceSpeed > 5 && hitCooldown > 0) {
								raceSpeed = last;
							}
							accelTicks = 0;
						} else {
							accelTicks = accelTicks + 1;
						}
					}

					if (raceTimeLeftMillis <= 0 || travelled >= finishDistances[difficulty]) {
						endRacingGame();
						return;
					}
					racerSprite.update();

					// 60000 / 71 gives about 845 ticks before the round ends. The HUD shows moves
					// / 1000, so it starts at 60.
					raceTimeLeftMillis -= 71;
					if (cheatCodeEntered && (sampledKeys & 0x400) != 0) {
						raceWon = true;
						beginFinish();
					}
					if ((keysPressed & 0x4000) != 0) {
						stopAudio();
						pushState(27);
						return;
					}
				}
			}
			return;
		}

		if (flag == 1) {
			if (raceLoaded) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				// raceSpeed stays 0..33, so the background offset runs from -34 to -1 and the
				// image always covers the top edge.
				graphics.drawImage(background, 0, -(34 - roadScrollY % 35), graphics.TOP | graphics.LEFT);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				racerSprite.setPosition(racerX, 156);
				// blink while recovering from a hit
				if ((hitCooldown <= 6) || ((hitCooldown & 1) == 0)) {
					racerSprite.draw(graphics);
				}
				if (currentRow >= 0) {
					for (int q = 0; q < obstaclePositions.length; ++q) {
						byte type;
						if ((type = obstacleRows[currentRow][q]) != -1) {
							int y = travelled - obstaclePositions[q];
							int obstacleLane = q % 3;
							obstacleSprites[type].setPosition(laneCenterXs[obstacleLane], y);
							int[] bounds;
							if ((bounds = obstacleSprites[type].getBounds())[3] > 0 && bounds[2] < 208) {
								obstacleSprites[type].draw(graphics);
							}
						}
					}
				}

				for (int r = 1; r < 19; ++r) {
					int yy;
					if ((yy = travelled - (r) * (finishDistances[difficulty] / 19)) > 0 && yy < 208 + 38) {
						distanceMarkSprite.setPosition(156, yy);
						distanceMarkSprite.draw(graphics);
					}
				}

				rightPanelSprite.draw(graphics);

				// speedometer needle
				int dx = 160 + (sin(140 + raceSpeed * 175 / 18) * 12 >> 12);
				int dy = 194 + (sin(90 - (140 + raceSpeed * 175 / 18)) * 12 >> 12);
				graphics.setColor(0xFFF1E4);
				graphics.drawLine(160, 194, dx, dy);
				graphics.setColor(0x0854AD);
				graphics.fillRect(160 - 16, 156, 28, 11);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(160 - 17, 156 - 1, 29, 12);

				int L1 = raceTimeLeftMillis / 1000;
				textRenderer.drawText(graphics, L1 + "", 158, 161, 0, 3);

				graphics.setColor(0x0854AD);
				graphics.fillRect(160 - 16, 140, 28, 11);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(160 - 17, 140 - 1, 29, 12);

				textRenderer.drawText(graphics, "x " + (racerLives), 158, 145, 0, 3);

				// progress bar
				int a = travelled * 153 / finishDistances[difficulty];
				graphics.setColor(0x25A0FF);
				graphics.fillRect(6, 14 + 153 - a, 5, a);
				graphics.setColor(0x0854AD);
				graphics.fillRect(6, 15, 5, 152 - a);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(6 - 1, 14, 6, 153);
				raceMarkerSprite.setSequence(1);
				raceMarkerSprite.setPosition(8, 14 + 153 - a);
				raceMarkerSprite.draw(graphics);
				if (!raceResultShown && ((frameCounter & 0x3) < 2)) {
					if (currentRowPassed) {
						// mark the lanes of the two nearest obstacles of the next row
						boolean[] z = new boolean[3];
						int[] jk = new int[3];
						for (int t = 0; t < 3; ++t) {
							// The level length is the sentinel for an empty lane, since no slot
							// offset reaches it.
							jk[t] = finishDistances[difficulty];
							z[t] = false;
						}

						for (int t = 0; t < 6; ++t) {
							if (obstacleRows[nextRow][t] != -1) {
								if (nextRowPositions[t] < jk[t % 3]) {
									jk[t % 3] = nextRowPositions[t];
								}
							}
						}

						// This picks up to two lanes whose next-row obstacles have the smallest
						// nextRowPositions.
						for (int t = 0; t < 2; ++t) {
							int min = finishDistances[difficulty];
							int nearestLane = -1;
							for (int j = 0; j < 3; ++j) {
								if (jk[j] < min) {
									nearestLane = j;
									min = jk[j];
								}
							}
							if (nearestLane != -1) {
								z[nearestLane] = true;
								jk[nearestLane] = finishDistances[difficulty];
							}
						}

						for (int t = 0; t < 3; ++t) {
							if (nextRowLaneUsed[t] && z[t]) {
								raceMarkerSprite.setSequence(0);
								raceMarkerSprite.setPosition(laneCenterXs[t], 5);
								raceMarkerSprite.draw(graphics);
							}
						}
					}

				}
			}
			if (index == currentIndex) {
				if (raceResultShown) {
					drawBorderBox(48, 81, 80, 46);
					textRenderer.drawWrapped(graphics, raceWon ? getText(0, 62) : getText(0, 63),
							88, 80 + 24, 80 - 8, 0, 0, 3);
					drawIconPair(-1, 2);
				} else {
					drawIconPair(3, -1);
				}
			}
			return;
		}

		if (flag != 2) {
			if (flag == 3) {
				if (racerSprite != null) {
					racerSprite.release();
					racerSprite = null;
				}
				if (backgroundSprite != null) {
					backgroundSprite.release();
					backgroundSprite = null;
				}
				if (leftPanelSprite != null) {
					leftPanelSprite.release();
					leftPanelSprite = null;
				}

				if (rightPanelSprite != null) {
					rightPanelSprite.release();
					rightPanelSprite = null;
				}

				if (raceMarkerSprite != null) {
					raceMarkerSprite.release();
					raceMarkerSprite = null;
				}

				resumeGame();

				obstacleRows = null;
				obstacleDeltas = null;
				nextRowLaneUsed = null;
				if (audioMode == 1) {
					for (int i = 0; i < miniGameSoundIds.length; ++i) {
						releaseSound(miniGameSoundIds[i]);
					}
				}

			} else if (flag == 4) {
				pauseGame();
			}
			return;
		}
		resetRacingGame();
		raceLoaded = false;
		pauseGame();

		clearKeys();
	}

	private static void resetRacingGame() {
		winSoundPending = false;
		lossSoundPending = false;
		roadScrollY = 0;
		targetLane = 1;
		targetLaneX = laneCenterXs[targetLane];
		racerX = targetLaneX;
		travelled = 208;
		elapsedTicks = 0;
		raceResultShown = false;
		hitCooldown = 0;

		currentRow = -1;
		raceWon = false;
		needRowRefresh = true;
		racerY = 156;

		accelTicks = 0;
		inRange = false;
		raceTimeLeftMillis = 60000;

		nextRowLaneUsed = new boolean[3];

		racerLives = 2;
		// Every round starts at speed 4.
		raceSpeed = Math.min(Math.max(4, 1), 18);

		loadLevel();
		if (racerSprite != null) {
			racerSprite.setSequence(0);
		}
	}

	private static void beginFinish() {
		raceSpeed = 0;
		raceResultShown = true;
	}

	private static void updateCollisions() {
		int i, q, m;
		if (currentRow >= 0) {
			if (!inRange) {
				for (i = 0; i < obstaclePositions.length; ++i) {
					if ((m = obstacleRows[currentRow][i]) != -1) {
						// inRange is set once any obstacle's bottom edge passes the top of the
						// screen. From then on, deltas move the row.
						if ((travelled - obstaclePositions[i] + (obstacleHeights[m] >> 1)) > 0) {
							inRange = true;
							break;
						}
					}
				}
			} else {
				if (!currentRowPassed) {
					int y;
					currentRowPassed = true;
					for (i = 0; i < obstaclePositions.length; ++i) {
						if ((m = obstacleRows[currentRow][i]) != -1) {
							// currentRowPassed becomes true only when every obstacle centre is at y 182
							// or lower. Only then are next-row warnings drawn.
							if ((y = (travelled - obstaclePositions[i])) < 182) {
								currentRowPassed = false;
								break;
							}
						}
					}
				}
			}
		}

		// needRowRefresh must be true whenever currentRow is -1. resetRacingGame sets it, so the first
		// call builds a row here instead of reading obstacleRows[-1].
		if (!needRowRefresh) {

			needRowRefresh = true;
			for (i = 0; i < obstaclePositions.length; ++i) {
				if ((m = obstacleRows[currentRow][i]) != -1) {
					// The row is kept while any obstacle's top edge is still above y 208. Once all
					// have passed, the next call loads a new row.
					if (((travelled - obstaclePositions[i]) - (obstacleHeights[m] >> 1)) < 208) {
						needRowRefresh = false;
						break;
					}

				}
			}
		} else {
			// Once a row exists, it becomes the previewed nextRow, so the lane warnings drawn for
			// it stay correct. obstacleRowCount must be at least 1.
			currentRow = currentRow < 0 ? randomInt(0, obstacleRowCount - 1) : nextRow;
			nextRow = randomInt(0, obstacleRowCount - 1);
			currentRowPassed = false;
			for (i = 0; i < 3; i++) {
				nextRowLaneUsed[i] = false;
			}
			for (i = 0; i < 6; i++) {
				if ((m = obstacleRows[nextRow][i]) != -1) {
					q = i % 3;
					nextRowLaneUsed[q] = true;
				}
			}

			for (i = 0; i < obstaclePositions.length; ++i) {
				// Slots 0-2 are the far rank and 3-5 the near rank, 50 apart. Screen y = distance
				// - obstaclePositions, so with difficulty 0 slot 0 starts at y = -170 and slot 3 at y = -120,
				// above the screen.
				obstaclePositions[i] = travelled + levelOffsets[difficulty] + (3 - i / 3 - 1) * 50;
				nextRowPositions[i] = levelOffsets[difficulty] + (3 - i / 3 - 1) * 50;
				if (obstacleRows[nextRow][i] != -1) {
					nextRowPositions[i] += obstacleHeights[obstacleRows[nextRow][i]];
				}
			}
			needRowRefresh = false;
			inRange = false;
		}

		// The player hitbox is 22 px wide around racerX and spans y 133 to 179.
		q = (racerX - 11);
		m = (q + 22);

		for (i = 0; i < obstaclePositions.length; ++i) {
			byte[] t = obstacleRows[currentRow];
			byte b;
			if ((b = t[i]) != -1) {
				int p = travelled - obstaclePositions[i];
				int obstacleLane = i % 3;
				int obstacleLeft = laneCenterXs[obstacleLane] - (obstacleWidths[b] >> 1), obstacleRight = obstacleLeft + obstacleWidths[b];
				int y = p - (obstacleHeights[b] >> 1), zz = y + obstacleHeights[b];

				if ((q >= obstacleLeft || m >= obstacleLeft) && (q <= obstacleRight || m <= obstacleRight) && (133 >= y || 179 >= y)
						&& (133 <= zz || 179 <= zz)) {
					bumpTicks = -1;
					bumpedSlot = -1;
					bumpedLaneX = -1;
					// The player was still sliding into this obstacle's lane, so they snap back to
					// the lane they left, stored in previousLane. bumpedSlot stays -1, so the damage
					// below still applies.
					if (racerX != targetLaneX && laneCenterXs[obstacleLane] == targetLaneX) {
						racerX = laneCenterXs[previousLane];
						targetLane = previousLane;
						targetLaneX = laneCenterXs[previousLane];
					} else if (133 < y) {
						bumpedSlot = i;
						bumpedLaneX = laneCenterXs[obstacleLane];
						bumpTicks = 15;
					}
					if (bumpedSlot < 0) {
						// A layer is lost only when not already recovering, so one contact costs
						// at most one layer per cooldown.
						if (racerLives > 0 && hitCooldown == 0) {
							--racerLives;
						}

						raceSpeed = Math.min(Math.max(0, 1), 18);
						hitCooldown = 1;
						// A negative accel delays the next speed-up. At speed 1, accelDelays[0] is
						// 3, so the first step comes after 13 ticks.
						accelTicks = -10;
					}
					racerSprite.setSequence(0);
					break;
				}
			}
		}

		if (inRange) {
			if (bumpTicks > 0)
				--bumpTicks;
			for (i = 0; i < obstaclePositions.length; ++i) {
				// While bumpTicks runs, obstacles in the marked lane stop getting their delta once
				// they are below y 133.
				if (bumpTicks != 0) {
					if (obstacleRows[currentRow][i] != -1 && (laneCenterXs[i % 3] == bumpedLaneX)) {
						if ((travelled - obstaclePositions[i]) < 133) {
							obstaclePositions[i] += obstacleDeltas[currentRow][i];
							nextRowPositions[i] += obstacleDeltas[nextRow][i];
						}
					} else {
						obstaclePositions[i] += obstacleDeltas[currentRow][i];
						nextRowPositions[i] += obstacleDeltas[nextRow][i];
					}
				} else {
					obstaclePositions[i] += obstacleDeltas[currentRow][i];
					nextRowPositions[i] += obstacleDeltas[nextRow][i];
				}
			}
		}
		if (hitCooldown > 0) {
			++hitCooldown;
			if (hitCooldown > 30) {
				hitCooldown = 0;
			}
		}
	}

	private static void loadLevel() {
		loadPack(22, false);
		byte[] data = getEntry(3);
		closeStream();
		int offset = 0;
		byte i;
		byte firstRowCount, secondRowCount;
		// The header holds two row counts, one per difficulty. Each row takes 12 bytes: 6 pattern
		// bytes, then 6 delta bytes.
		firstRowCount = (byte) readUnsignedByte(data, offset++);
		secondRowCount = (byte) readUnsignedByte(data, offset++);

		if (difficulty == 0) {
			i = firstRowCount;
		} else {
			i = secondRowCount;
			offset = (2 + (12 * i));
		}

		obstacleRowCount = (i);

		obstacleRows = new byte[obstacleRowCount][];
		obstacleDeltas = new byte[obstacleRowCount][];
		for (int j = 0; j < obstacleRowCount; ++j) {
			obstacleRows[j] = new byte[6];
			obstacleDeltas[j] = new byte[6];

			for (int k = 0; k < 6; ++k) {
				obstacleRows[j][k] = (byte) readUnsignedByte(data, offset++);
			}
			for (int k = 0; k < 6; ++k) {
				obstacleDeltas[j][k] = (byte) readUnsignedByte(data, offset++);
			}
		}
	}

	private static void endRacingGame() {
		beginFinish();
		if (!raceWon) {
			// If raceWon was already set by the fire shortcut, the round counts as won.
			// Otherwise, a win needs the full length reached with a layer left.
			raceWon = ((travelled >= finishDistances[difficulty]) && racerLives != 0);
		}
		if (raceWon)
			winSoundPending = true;
		else
			lossSoundPending = true;
	}

    private void runLaneGame(final int mode, final int menuId) {
        if (mode == 0) {
            if (this.consumePending()) {
                return;
            }
            if (menuId == GameCanvas.currentIndex) {
                if (GameCanvas.updateStateBelow) {
                    this.dispatchState(menuId - 1, 0);
                }
                if (!GameCanvas.laneGameLoaded) {
                    this.pushState(14);
                    return;
                }
                if (GameCanvas.laneGamePhase != 1) {
                    GameCanvas.updateStateBelow = true;
                }
                switch (GameCanvas.laneGamePhase) {
                    default: {
                        break;
                    }

                    case 0: {
                        if ((GameCanvas.keysPressed & 4194336) != 0) {
                            GameCanvas.laneGamePhase = 1;
                            GameCanvas.needsRedraw = true;
                        }
                        break;
                    }

                    case 1: {
                        if (GameCanvas.timeLeftMillis > 71 && GameCanvas.score < GameCanvas.scoreGoals[GameCanvas.difficulty]) {
                            // Scrolls the track left by trackPixelsPerSecond pixels per second over a 70 ms
                            // step, truncated. At difficulty 0 that is 95*70/1000 = 6 px per tick.
                            GameCanvas.penaltyBase -= GameCanvas.trackPixelsPerSecond * 70 / 1000;
                            if (GameCanvas.hitAnimTimer > 0) {
                                ++GameCanvas.hitAnimTimer;
                                if (GameCanvas.hitAnimTimer > 15) {
                                    GameCanvas.hitAnimTimer = 0;
                                    GameCanvas.hitItemLane = -1;
                                }
                            }
                            // Once the right edge (x + 7) of row losses reaches 0 it is off screen
                            // and is no longer checked or drawn. The hit animation ends with it
                            // because the animated item sits in that row.
                            if (GameCanvas.penaltyBase + 50 * GameCanvas.firstVisibleRow + 7 <= 0) {
                                ++GameCanvas.firstVisibleRow;
                                GameCanvas.hitAnimTimer = 0;
                                GameCanvas.hitItemLane = -1;
                            }

                            // Collision check of the nearby rows against the player
                            if (GameCanvas.hitItemLane == -1) {
                                // Rows are 50 px apart, so three rows from the first visible one
                                // cover the player's x band. The cap keeps mapRow inside laneMap.
                                final int limit = Math.min(GameCanvas.firstVisibleRow + 3, GameCanvas.levelLengths[GameCanvas.difficulty]);
                                for (int mapRow = GameCanvas.firstVisibleRow; mapRow < limit; ++mapRow) {
                                    for (int lane = 0; lane < 3; ++lane) {
                                        final byte type = GameCanvas.laneMap[mapRow][lane];
                                        if (type == -1) continue;

                                        final int carL = GameCanvas.penaltyBase + 50 * mapRow - 7;
                                        final int carR = GameCanvas.penaltyBase + 50 * mapRow + 7;
                                        // The player spans x 9..19 (centre 14, half width 5) and
                                        // an item is 14 px wide. Items wholly left or right of
                                        // that band are skipped.
                                        if (carL < 9 && carR < 9 || carL > 19 && carR > 19) continue;

                                        final int carT = 136 + lane * 24 - 7;
                                        final int carB = 136 + lane * 24 + 7;

                                        final int pT = GameCanvas.playerY - 5;
                                        final int pB = GameCanvas.playerY + 5;
                                        // The item is 14 px high around its lane centre and the
                                        // player 10 px high around playerY, so a player between
                                        // lanes can still touch it.
                                        if (carT < pT && carB < pT || carT > pB && carB > pB) continue;

                                        // The break leaves only the lane loop; later rows are
                                        // still tested in the same tick.
                                        GameCanvas.score += GameCanvas.itemScoreDeltas[type];
                                        // A penalty item ends the round at once. A bonus item
                                        // starts the 15-tick hit animation, and no collisions are
                                        // tested until it ends.
                                        if (GameCanvas.itemScoreDeltas[type] < 0) {
                                            GameCanvas.endLaneGame();
                                        } else {
                                            GameCanvas.hitAnimTimer = 1;
                                            GameCanvas.hitItemLane = lane;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Each tick counts as 71 ms of level time; the round runs only while
                            // more than 71 ms remain.
                            GameCanvas.timeLeftMillis -= 71;

                            if ((GameCanvas.keysPressed & 262148) != 0) {
                                if (GameCanvas.laneIndex > 0) {
                                    GameCanvas.laneIndex--;
                                    // moveStartY keeps the Y the move starts from and moveStep
                                    // counts its steps. Restarting from the current playerY lets a
                                    // press during a move turn it around smoothly.
                                    GameCanvas.moveStartY = GameCanvas.playerY;
                                    GameCanvas.moveStep = 0;
                                }
                            } else if ((GameCanvas.keysPressed & 2097408) != 0 && GameCanvas.laneIndex < 2) {
                                GameCanvas.laneIndex++;
                                GameCanvas.moveStartY = GameCanvas.playerY;
                                GameCanvas.moveStep = 0;
                            }
                            if (GameCanvas.cheatCodeEntered && (GameCanvas.keysPressed & 1024) != 0) {
                                // Setting goalReached first makes endLaneGame keep the round as a
                                // win whatever the score.
                                GameCanvas.goalReached = true;
                                GameCanvas.endLaneGame();
                            }

                            int targetY = 136 + GameCanvas.laneIndex * 24;
                            if (GameCanvas.playerY != targetY)
                            {
                                int diff = targetY - GameCanvas.moveStartY;
                                GameCanvas.moveStep++;
                                // The first step covers half the distance and the second lands on
                                // the lane. From lane 1 (160) to lane 0 (136), diff is -24, giving
                                // 148 then 136.
                                GameCanvas.playerY = GameCanvas.moveStartY + diff * GameCanvas.moveStep / 2;
                            }
                        }
                        else {
                            // Time ran out or the goal was reached. endLaneGame sets laneGamePhase to 2, so
                            // this branch runs only once.
                            GameCanvas.endLaneGame();
                        }
                        break;
                    }

                    case 2: {
                        GameCanvas.processQueuedKeys();
                        if ((GameCanvas.keysPressed & 4227104) != 0) {
                            GameCanvas.setPending(1, GameCanvas.goalReached);
                            if (GameCanvas.playedFromMenu) {
                                this.pushState(75);
                            }
                            else {
                                this.popTopState();
                                if (GameCanvas.audioMode == 1) {
                                    for (int k = 0; k < GameCanvas.miniGameSoundIds.length; ++k) {
                                        GameCanvas.releaseSound(GameCanvas.miniGameSoundIds[k]);
                                    }
                                }
                                // If the state left after popTopState is 26, its sprites and sounds
                                // are set here instead of pushing a follow-up state.
                                if (GameCanvas.menuStack[GameCanvas.currentIndex] == 26) {
                                    GameCanvas.setCurrentTime(GameCanvas.currentMinute + GameCanvas.actionDurations[0]);
                                    GameCanvas.actorSprites[GameCanvas.talkHeroActor].setSequence(12);
                                    if (GameCanvas.goalReached) {
                                        GameCanvas.playEffect(11, true);
                                        GameCanvas.actorSprites[GameCanvas.talkPartnerActor].setSequence(27);
                                    }
                                    else if (!GameCanvas.cancelled) {
                                        GameCanvas.playEffect(12, true);
                                        GameCanvas.actorSprites[GameCanvas.talkPartnerActor].setSequence(28);
                                    }
                                    GameCanvas.animState = 2;
                                    GameCanvas.orderPieces();
                                    break;
                                }
                                int next;
                                if (GameCanvas.goalReached) {
                                    // A negative target or 206 means no follow-up state, so the
                                    // round screen is only popped.
                                    if (GameCanvas.winDialogueId < 0 || GameCanvas.winDialogueId == 206) {
                                        break;
                                    }
                                    next = GameCanvas.winDialogueId;
                                }
                                else {
                                    if (GameCanvas.lossDialogueId < 0 || GameCanvas.lossDialogueId == 206) {
                                        break;
                                    }
                                    next = GameCanvas.lossDialogueId;
                                }
                                // The follow-up state id is handed over in dialogueId before state
                                // 51 is pushed.
                                GameCanvas.dialogueId = next;
                                this.pushState(51);
                            }
                        }
                        break;
                    }
                }
                if (GameCanvas.laneGamePhase != 2 && (GameCanvas.keysPressed & 16384) != 0) {
                    this.pushState(27);
                }
            }
        }
        else if (mode == 1) {
            if (GameCanvas.laneGameLoaded) {
                // State 26 is never drawn as the background; the state below it is drawn instead.
                if (GameCanvas.menuStack[menuId - 1] != 26) {
                    this.dispatchState(menuId - 1, 1);
                }
                else {
                    this.dispatchState(menuId - 2, 1);
                }
                if (GameCanvas.currentIndex == menuId) {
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
                final int time = GameCanvas.timeLeftMillis / 1000;
                if (GameCanvas.score != GameCanvas.shownLaneScore) {
                    GameCanvas.redrawGameHeader = true;
                }
                if (time != GameCanvas.shownLaneSeconds) {
                    GameCanvas.redrawGameHeader = true;
                }
                // shownLaneScore and shownLaneSeconds hold the last drawn score and seconds. They start at -1 so
                // the first frame always draws the header.
                if (GameCanvas.redrawGameHeader) {
                    this.graphics.setColor(2065407);
                    this.graphics.fillRect(0, 107, 176, 16);
                    GameCanvas.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getText(0, 65)).append(GameCanvas.score).toString(), 4, 111, 0, 0);
                    GameCanvas.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getText(0, 66)).append(GameCanvas.scoreGoals[GameCanvas.difficulty]).toString(), 88, 111, 0, 1);
                    GameCanvas.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getText(0, 67)).append(time).toString(), 172, 111, 0, 8);
                    GameCanvas.shownLaneScore = GameCanvas.score;
                    GameCanvas.shownLaneSeconds = time;
                }
                else {
                    this.graphics.setColor(2065407);
                    this.graphics.fillRect(0, 121, 176, 2);
                }
                GameCanvas.redrawGameHeader = false;
                switch (GameCanvas.laneGamePhase) {
                    default: {
                        break;
                    }

                    case 0: {
                        GameCanvas.textRenderer.drawWrapped(this.graphics, GameCanvas.getText(0, 58), 88, 129, 160, 0, 0, 1);
                        // The prompt blinks, shown on two ticks out of every four.
                        if ((GameCanvas.frameCounter & 3) < 2) {
                            GameCanvas.textRenderer.drawWrapped(this.graphics, GameCanvas.getText(0, 70), 88, 192, 160, 0, 0, 33);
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
                        final int endRow = Math.min(GameCanvas.firstVisibleRow + 5, GameCanvas.levelLengths[GameCanvas.difficulty]);
                        for (int row = GameCanvas.firstVisibleRow; row < endRow; ++row) {
                            final int carX = GameCanvas.penaltyBase + 50 * row;
                            for (int l = 0; l < 3; ++l) {
                                final byte type = GameCanvas.laneMap[row][l];

                                final int carY = 136 + l * 24;
                                if (type == -1) {
                                    continue;
                                }
                                if (row == GameCanvas.firstVisibleRow && l == GameCanvas.hitItemLane) {
                                    // The item that was just hit is pushed away by 5px per frame
                                    GameCanvas.laneItemSprites[type].setPosition(carX, carY);
                                    int dy = -(GameCanvas.hitAnimTimer * 5);

                                    // Horizontal shift towards the player at X=14, none once the item is past it
                                    int dx = 14 - carX;
                                    if (14 < carX) dx = 0;

                                    // Penalty items (type 2 and 3) are pushed the other way
                                    if (type >= 2) dy = -dy;

                                    GameCanvas.laneItemSprites[type].move(dx, dy);
                                }
                                else {
                                    if (carX <= -7 || carX >= 183) { // Skip items outside the visible range
                                        continue;
                                    }
                                    GameCanvas.laneItemSprites[type].setPosition(carX, carY);
                                }
                                GameCanvas.laneItemSprites[type].drawClipped(this.graphics);
                            }
                        }
                        GameCanvas.lanePlayerSprite.setPosition(14, GameCanvas.playerY);
                        GameCanvas.lanePlayerSprite.drawClipped(this.graphics);

                        // Restore original clip settings
                        this.graphics.setClip(0, 0, 176, 208);
                        // Intersecting the full screen with the saved rectangle restores exactly
                        // the clip in effect before this case.
                        this.graphics.clipRect(oldClipX, oldClipY, oldClipW, oldClipH);
                        break;
                    }

                    case 2: {
                        final String msg = GameCanvas.goalReached ? GameCanvas.getText(0, 62) : GameCanvas.getText(0, 63);
                        GameCanvas.textRenderer.drawText(this.graphics, msg, 88, 160, 0, 3);
                        break;
                    }

                }
            }
            this.fillStatusBar(0);
            if (menuId == GameCanvas.currentIndex) {
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                switch (GameCanvas.laneGamePhase) {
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
            // laneGameLoaded stays false here, and while it is false each update pushes state 14
            // instead of running the round.
            GameCanvas.laneGameLoaded = false;
            GameCanvas.resetLevel();
            GameCanvas.pauseGame();
            GameCanvas.clearKeys();
            GameCanvas.needsRedraw = true;
        }
        else if (mode == 3) {
            if (GameCanvas.lanePlayerSprite != null) {
                GameCanvas.lanePlayerSprite.release();

                GameCanvas.lanePlayerSprite = null;
            }
            GameCanvas.resumeGame();
            GameCanvas.laneMap = null;
            GameCanvas.restoreUnitState(0);
            GameCanvas.clearUnitPath(0);
            if (GameCanvas.lanePartnerActor != -1) {
                GameCanvas.restoreUnitState(GameCanvas.lanePartnerActor);
                GameCanvas.clearUnitPath(GameCanvas.lanePartnerActor);
            }
            // -1 marks no partner. resetLevel leaves health unchanged when it finds no partner, so
            // this reset is needed before the next round.
            GameCanvas.lanePartnerActor = -1;
        }
        else if (mode == 4) {
            GameCanvas.pauseGame();
            // Forces the header, the background and the screen to repaint after returning.
            GameCanvas.redrawGameHeader = true;
            GameCanvas.updateStateBelow = true;
            GameCanvas.needsRedraw = true;
        }
    }

    private static void resetLevel() {
        winSoundPending = false;
        lossSoundPending = false;
        hitAnimTimer = 0;
        hitItemLane = -1;
        score = 0;
        goalReached = false;
        // Row 0 starts at x 182, so its left edge at 175 is just inside the right screen edge.
        penaltyBase = 182;
        laneIndex = 1;
        playerY = 136 + laneIndex * 24;
        // Level time in ms: 23000 at difficulty 0 and 45000 at difficulty 1.
        timeLeftMillis = levelSeconds[difficulty] * 1000;
        firstVisibleRow = 0;
        final int len = 182 + levelLengths[difficulty] * 50;
        // Pixels per second needed to scroll the whole track (start offset plus 50 px per row)
        // within the level time, plus 1 because the division truncates. At difficulty 0 this is
        // (182 + 40*50) / 23 + 1 = 95; at difficulty 1 it is (182 + 90*50) / 45 + 1 = 105.
        trackPixelsPerSecond = len / levelSeconds[difficulty] + 1;
        generateLaneMap();
        laneGamePhase = 0;
        shownLaneScore = -1;
        shownLaneSeconds = -1;
        redrawGameHeader = true;
        updateStateBelow = true;
        // The first of slots 1..8 with actor flag 2 becomes the partner in health; slot 0 is the
        // player.
        for (int i = 0; i < 9; ++i) {
            if (i != 0 && hasActorFlag(i, 2)) {
                lanePartnerActor = i;
                break;
            }
        }
        saveUnitState(0);
        // Start positions come from the table row for levelIndex, so levelIndex must be 0..6.
        actorX[0] = heroStartPositions[levelIndex][0];
        actorY[0] = heroStartPositions[levelIndex][1];
        actorSprites[0].setSequence(25);
        actorSprites[0].setFlag(1048576, true);
        if (lanePartnerActor != -1) {
            saveUnitState(lanePartnerActor);
            actorX[lanePartnerActor] = partnerStartPositions[levelIndex][0];
            actorY[lanePartnerActor] = partnerStartPositions[levelIndex][1];
            // Flag 1 is set only when the partner stands to the right of slot 0.
            if (actorX[lanePartnerActor] > actorX[0]) {
                actorSprites[lanePartnerActor].setFlag(1, true);
            }
            actorSprites[lanePartnerActor].setSequence(25);
            actorSprites[lanePartnerActor].setFlag(1048576, true);
        }
    }

    private static void endLaneGame() {
        // Keeps a win that was forced before the call; otherwise the score decides.
        if (!goalReached) {
            goalReached = (score >= scoreGoals[difficulty]);
        }
        // Ending from the intro marks the round as cancelled. That picks sequence 12 instead of 26
        // and skips the lose sound on exit.
        if (laneGamePhase == 0) {
            cancelled = true;
        }
        laneGamePhase = 2;
        actorSprites[0].setFlag(1048576, false);
        if (goalReached) {
            winSoundPending = true;
            actorSprites[0].setSequence(12);
        }
        else {
            lossSoundPending = true;
            if (cancelled) {
                actorSprites[0].setSequence(12);
            }
            else {
                actorSprites[0].setSequence(26);
            }
        }
        // Expects health to hold a partner slot here.
        actorSprites[lanePartnerActor].setSequence(12);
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

    // kind: 0 update, 1 paint, 2 enter, 3 leave, 4 re-enter
    private void runCatchGame(int kind, int index) {
        if (kind == 0) {
            if (consumePending()) {
                return;
            }
            // Only the current index runs the game; any other index just requests a repaint.
            if (index != currentIndex) {
                redraw = true;
                return;
            }
            dispatchState(index - 1, 0);
            // Until catchGameLoaded is set, each update pushes state 15 and skips the game.
            if (!catchGameLoaded) {
                pushState(15);
                return;
            }
            catcherSprite.update();
            // Phases in catchGamePhase: 0 slots drop in, 1 waits for a key, 2 play, 3 end animation,
            // 4 result.
            switch (catchGamePhase) {
                // slots drop into their resting positions
                case 0: {
                    // Only slots from activeSlot up fall. activeSlot starts at the last slot and
                    // moves up one every 2 ticks, so the lower slots start first. Slot i rests at
                    // 17+28*i, e.g. slot 2 at 73.
                    for (int i = activeSlot; i < slotCount; i++) {
                        slotVelocity[i] += 3;
                        slotY[i] += slotVelocity[i];
                        int rest = 17 + 28 * i;
                        if (slotY[i] >= rest) {
                            slotY[i] = rest;
                            // The phase changes only when slot 0, the top one, lands. Other slots
                            // landing just request a repaint.
                            if (i == 0) {
                                catchGamePhase = 1;
                            } else {
                                redraw = true;
                            }
                        }
                    }
                    if (activeSlot > 0) {
                        shiftTimer++;
                        if (shiftTimer >= 2) {
                            activeSlot--;
                            shiftTimer = 0;
                        }
                    }
                    // Skipping snaps every slot to its resting position and starts play.
                    if ((keysPressed & 0x400020) != 0) {
                        int y = 17;
                        for (int i = 0; i < slotCount; i++) {
                            slotY[i] = y;
                            y += 28;
                        }
                        catchGamePhase = 2;
                        redraw = true;
                    }
                    break;
                }
                case 1:
                    if ((keysPressed & 0x400020) != 0) {
                        catchGamePhase = 2;
                        redraw = true;
                    }
                    break;
                // tiles fall down three lanes; catching one shown in the slots removes it
                case 2: {
                    boolean limit = true;
                    for (int i = 0; i < 3; i++) {
                        if (dropDelay[i] >= 100) {
                            limit = false;
                            break;
                        }
                    }
                    // When all three lanes are counting down and lane 0 is within 4 ticks of both
                    // others, lane 0 is pushed back 5 so the lanes don't release together.
                    if (limit) {
                        int gapToLane1 = dropDelay[0] - dropDelay[1];
                        int gapToLane2 = dropDelay[0] - dropDelay[2];
                        if (Math.abs(gapToLane1) < 4 && Math.abs(gapToLane2) < 4) {
                            dropDelay[0] += 5;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        // A value of 100 in dropDelay or tileHoldTimer means that countdown is parked.
                        // Each lane alternates between its delay countdown and its charge
                        // countdown.
                        if (dropDelay[i] < 100) {
                            dropDelay[i]--;
                            int id = 0;
                            for (int j = 0; j < 3; j++) {
                                if (dropDelay[j] < 5 && dropDelay[j] >= 0) {
                                    id++;
                                }
                            }
                            if (dropDelay[i] < 0 && id < 3) {
                                int tile;
                                // decoyTilesLeft counts the tiles not in the slots to send before the
                                // next wanted one.
                                if (decoyTilesLeft > 0) {
                                    int s = randomInt(0, 11);
                                    // Terminates because wantedTiles never holds more than five
                                    // entries (wantedTileCounts), so at least seven of the twelve tile
                                    // values are always absent.
                                    while (hasTile(s)) {
                                        s = (s + 1) % 12;
                                    }
                                    tile = s;
                                    decoyTilesLeft--;
                                } else {
                                    // Only the first slotCount entries are live, so this picks a
                                    // tile still wanted. A new run length is then rolled, e.g.
                                    // between 3 and 12 on difficulty 1.
                                    int s = randomInt(0, slotCount - 1);
                                    tile = wantedTiles[s];
                                    decoyTilesLeft = randomInt(minDecoyRun[difficulty], maxDecoyRun[difficulty]);
                                }
                                waitingTileTypes[i] = (byte) tile;
                                // The tile waits at the top of its lane for tileHoldTicks ticks before
                                // falling. Paint shows it there while dropDelay is parked.
                                tileHoldTimer[i] = tileHoldTicks;
                                dropDelay[i] = 100;
                            }
                        }
                        if (tileHoldTimer[i] < 100) {
                            tileHoldTimer[i]--;
                            if (tileHoldTimer[i] < 0) {
                                dropDelay[i] = laneDropDelays[i];
                                tileHoldTimer[i] = 100;
                                // Shift the lane's four-entry queue down, dropping the oldest, and
                                // put the new tile in entry 0 at the top.
                                for (int j = 3; j > 0; j--) {
                                    velocityY[i][j] = velocityY[i][j - 1];
                                    posY[i][j] = posY[i][j - 1];
                                    fallingTileTypes[i][j] = fallingTileTypes[i][j - 1];
                                }
                                fallingTileTypes[i][0] = waitingTileTypes[i];
                                velocityY[i][0] = 0;
                                posY[i][0] = 15;
                            }
                        }
                    }
                    // Each entry gains 2 speed per tick. One spawned at 15 is at 15+k(k+1) after k
                    // ticks: 171 at k=12 and 197 at k=13. So it sits inside the 168..192 catch
                    // band for a single tick.
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 4; j++) {
                            velocityY[i][j] += 2;
                            posY[i][j] += velocityY[i][j];
                            if (Math.abs(playerX - catcherLaneXs[i]) < 5
                                    && posY[i][j] >= 168 && posY[i][j] <= 192) {
                                byte type = fallingTileTypes[i][j];
                                boolean matched = false;
                                // Removes the first slot equal to the caught tile by shifting
                                // later entries left. A -1 marks the end of the live slots once
                                // any have been removed.
                                for (int k = 0; k < wantedTiles.length; k++) {
                                    if (matched) {
                                        wantedTiles[k - 1] = wantedTiles[k];
                                    }
                                    if (wantedTiles[k] == -1) {
                                        break;
                                    }
                                    if (!matched && wantedTiles[k] == type) {
                                        matched = true;
                                        // A catch shortens the wait by 3 and a miss lengthens it
                                        // by 3, clamped to minTileHoldTicks..maxTileHoldTicks: 3..15 on
                                        // difficulty 0, 0..9 on difficulty 1.
                                        tileHoldTicks = (byte) Math.max(Math.min(tileHoldTicks - 3, maxTileHoldTicks[difficulty]), minTileHoldTicks[difficulty]);
                                        slotCount--;
                                        redraw = true;
                                        catcherSprite.setSequence(1);
                                    }
                                }
                                if (matched) {
                                    // slotCount was already decremented, so this clears the last
                                    // position, which now holds a duplicate. For example,
                                    // [a,b,c,d] catching b leaves [a,c,d,-1].
                                    wantedTiles[slotCount] = -1;
                                }
                                if (!matched) {
                                    tileHoldTicks = (byte) Math.max(Math.min(tileHoldTicks + 3, maxTileHoldTicks[difficulty]), minTileHoldTicks[difficulty]);
                                    // Entries never filled hold -1. Catching one still raises
                                    // charge but costs no bar.
                                    if (type >= 0) {
                                        remainingBars--;
                                        if (remainingBars > 0) {
                                            // The refill reuses the array sized in initGame, so
                                            // difficulty must not change between initGame and
                                            // here.
                                            slotCount = wantedTileCounts[difficulty];
                                            for (int k = 0; k < slotCount; k++) {
                                                wantedTiles[k] = (byte) randomInt(0, 11);
                                            }
                                        }
                                        barsDirty = true;
                                        redraw = true;
                                        catcherSprite.setSequence(2);
                                    }
                                }
                            }
                            // Entries are ordered newest first. Once one is past 215, every older
                            // one is at least as low, so the rest of the lane is skipped.
                            if (posY[i][j] <= 215) {
                                continue;
                            }
                            break;
                        }
                    }
                    if ((keysPressed & 0x80010) != 0) {
                        if (catcherLane > 0) {
                            catcherLane--;
                        }
                    } else if ((keysPressed & 0x100040) != 0 && catcherLane < 2) {
                        catcherLane++;
                    }
                    // Goes straight to phase 4 with catchGameWon set, skipping phase 3, so endCatchGame
                    // does not run on this path.
                    if (cheatCodeEntered && (sampledKeys & 0x400) != 0) {
                        catchGameWon = true;
                        catchGamePhase = 4;
                    }
                    // catcherLaneXs values are 30 apart and playerX moves 15 per tick, so the player lands
                    // exactly on a lane after two ticks. A step that doesn't divide 30 would never
                    // match a lane exactly.
                    if (playerX < catcherLaneXs[catcherLane]) {
                        playerX += 15;
                    } else {
                        if (playerX > catcherLaneXs[catcherLane]) {
                            playerX -= 15;
                        }
                    }
                    // Emptying the slots is tested first, so clearing them wins even if the last
                    // bar went the same tick.
                    if (slotCount <= 0) {
                        catchGameWon = true;
                        catchGamePhase = 3;
                    } else if (remainingBars <= 0) {
                        catchGameWon = false;
                        catchGamePhase = 3;
                    }
                    if (catcherSprite.isLastFrame()) {
                        catcherSprite.setSequence(0);
                    }
                    break;
                }
                case 3:
                    if (catcherSprite.isLastFrame()) {
                        endCatchGame();
                    }
                    break;
                case 4: {
                    processQueuedKeys();
                    if ((keysPressed & 0x408020) != 0) {
                        setPending(2, catchGameWon);
                        if (playedFromMenu) {
                            redraw = true;
                            pushState(75);
                        } else {
                            if (audioMode == 1) {
                                for (int i = 0; i < miniGameSoundIds.length; i++) {
                                    releaseSound(miniGameSoundIds[i]);
                                }
                            }
                            if (catchGameWon) {
                                popTopState();
                                // Negative values and 206 are excluded. Any other value becomes
                                // dialogueId before pushing state 51.
                                if (winDialogueId >= 0 && winDialogueId != 206) {
                                    dialogueId = winDialogueId;
                                    pushState(51);
                                }
                            } else {
                                popTopState();
                                if (lossDialogueId >= 0 && lossDialogueId != 206) {
                                    dialogueId = lossDialogueId;
                                    pushState(51);
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // Outside the result phase, this key mask stops everything and pushes state 27.
            if (catchGamePhase != 4 && (keysPressed & 0x4000) != 0) {
                stopAudio();
                pushState(27);
            }
            return;
        }
        if (kind == 1) {
            dispatchState(index - 1, 1);
            if (catchGameLoaded) {
                graphics.setColor(2065407);
                graphics.fillRect(1, 1, 89, 28);
                graphics.setColor(545965);
                graphics.fillRect(1, 31, 89, 164);
                graphics.setColor(545965);
                if (redraw) {
                    graphics.fillRect(93, 1, 27, 195);
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 120, 1);
                graphics.fillRect(1, 195, 119, 1);
                graphics.fillRect(1, 29, 89, 3);
                graphics.fillRect(0, 0, 1, 196);
                graphics.fillRect(120, 0, 1, 196);
                graphics.fillRect(90, 0, 3, 196);
                graphics.fillRect(90, 196, 31, 1);
                // Bars and the slot column are drawn only when their flags are set. Each flag is
                // cleared after drawing.
                if (barsDirty) {
                    // Bars start at x 126, right of the frame, 18 apart: two bars sit at 126 and
                    // 144.
                    int x = 126;
                    for (int i = 0; i < remainingBars; i++) {
                        barSprite.setPosition(x, 194);
                        barSprite.draw(graphics);
                        x += 18;
                    }
                    barsDirty = false;
                }
                if (redraw) {
                    for (int i = 0; i < slotCount; i++) {
                        catchTileSprite.setSequence(wantedTiles[i]);
                        catchTileSprite.setPosition(106, slotY[i]);
                        catchTileSprite.draw(graphics);
                    }
                    redraw = false;
                }
                switch (catchGamePhase) {
                    case 0:
                    case 1:
                        textRenderer.drawWrapped(graphics, getText(0, 57), 45, 113, 81, 0, 0, 3);
                        // The prompt shows for two ticks out of every four.
                        if ((frameCounter & 3) < 2) {
                            textRenderer.drawWrapped(graphics, getText(0, 70), 45, 191, 81, 0, 0, 33);
                        }
                        break;
                    case 2: {
                        // The lane dividers reuse the white set above for the frame.
                        graphics.fillRect(31, 31, 1, 164);
                        graphics.fillRect(62, 31, 1, 164);
                        for (int i = 0; i < 3; i++) {
                            // A lane's next tile shows at the top only while its delay is parked,
                            // i.e. during the charge wait.
                            if (waitingTileTypes[i] >= 0 && waitingTileTypes[i] > -1 && dropDelay[i] >= 100) {
                                catchTileSprite.setSequence(waitingTileTypes[i]);
                                catchTileSprite.setPosition(catcherLaneXs[i], 15);
                                catchTileSprite.draw(graphics);
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            // Same newest-first order: drawing stops at the first entry below 180,
                            // the ball's row.
                            for (int j = 0; j < 4 && posY[i][j] <= 180; j++) {
                                if (fallingTileTypes[i][j] > -1) {
                                    catchTileSprite.setSequence(fallingTileTypes[i][j]);
                                    catchTileSprite.setPosition(catcherLaneXs[i], posY[i][j]);
                                    catchTileSprite.draw(graphics);
                                }
                            }
                        }
                        catcherSprite.setPosition(playerX, 180);
                        catcherSprite.draw(graphics);
                        break;
                    }
                    case 3:
                        catcherSprite.setPosition(playerX, 180);
                        catcherSprite.draw(graphics);
                        break;
                    case 4:
                        String text = catchGameWon ? getText(0, 62) : getText(0, 63);
                        textRenderer.drawText(graphics, text, 45, 113, 0, 3);
                        break;
                }
            }
            if (index == currentIndex) {
                switch (catchGamePhase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        drawHudIcons(3, -1, 0);
                        break;
                    case 4:
                        // Keeps the slot column repainting every frame while the result text is
                        // shown.
                        redraw = true;
                        drawHudIcons(-1, 2, 0);
                        break;
                }
            }
        } else {
            if (kind == 2) {
                // catchGameLoaded is cleared so the first update pushes state 15.
                initGame();
                catchGameLoaded = false;
                pauseGame();
                fullClip = false;
                return;
            } else {
                if (kind == 3) {
                    // Leaving releases the sprites and drops the slot arrays; update must not run
                    // until they are set again.
                    if (catchTileSprite != null) {
                        catchTileSprite.release();
                        catchTileSprite = null;
                    }
                    if (catcherSprite != null) {
                        catcherSprite.release();
                        catcherSprite = null;
                    }
                    if (barSprite != null) {
                        barSprite.release();
                        barSprite = null;
                    }
                    resumeGame();
                    fullClip = true;
                    wantedTiles = null;
                    slotY = null;
                    slotVelocity = null;
                    restoreUnitState(0);
                    clearUnitPath(0);
                    // Undoes the 65536 flag that initGame sets on actorSprites 1 to 8.
                    for (int i = 0; i < 9; i++) {
                        if (i != 0 && actorSprites[i] != null) {
                            actorSprites[i].setFlag(65536, false);
                        }
                    }
                    return;
                } else {
                    if (kind == 4) {
                        pauseGame();
                        fullClip = false;
                        barsDirty = true;
                    } else {
                        return;
                    }
                }
            }
            // Only kind 4 reaches here, forcing a repaint of the slot column.
            redraw = true;
        }
    }

    /**
     * Resets every minigame field. difficulty must be 0 or 1, since each per-difficulty table has
     * two entries, and actorSprites needs at least nine entries.
     */
    private static void initGame() {
        winSoundPending = false;
        lossSoundPending = false;
        // Starts at maxTileHoldTicks, the longest wait.
        tileHoldTicks = (byte) Math.max(
                Math.min(maxTileHoldTicks[difficulty], maxTileHoldTicks[difficulty]),
                minTileHoldTicks[difficulty]);
        slotCount = wantedTileCounts[difficulty];
        wantedTiles = new byte[slotCount];
        slotY = new int[slotCount];
        slotVelocity = new int[slotCount];
        // Slots fall in turn from the last one; see update phase 0.
        activeSlot = slotCount - 1;
        for (int i = 0; i < slotCount; i++) {
            wantedTiles[i] = (byte) randomInt(0, 11);
            // Slots start one spacing (28) above the top edge.
            slotY[i] = -28;
        }
        for (int i = 0; i < 3; i++) {
            tileHoldTimer[i] = tileHoldTicks;
            dropDelay[i] = laneDropDelays[i];
            waitingTileTypes[i] = -1;
            for (int j = 0; j < 4; j++) {
                // -1 marks an empty queue entry, and in waitingTileTypes means no tile is waiting.
                fallingTileTypes[i][j] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                velocityY[i][j] = 0;
                posY[i][j] = 0;
            }
        }
        catchGameWon = false;
        // Start in the middle lane, so playerX is 45.
        catcherLane = 1;
        playerX = catcherLaneXs[catcherLane];
        // Two missed tiles end the game as a loss.
        remainingBars = 2;
        barsDirty = true;
        redraw = true;
        decoyTilesLeft = randomInt(minDecoyRun[difficulty], maxDecoyRun[difficulty]);
        for (int i = 0; i < 9; i++) {
            if (i != 0 && actorSprites[i] != null) {
                actorSprites[i].setFlag(65536, true);
            }
        }
        saveUnitState(0);
        actorX[0] = 135;
        actorY[0] = 134;
        actorSprites[0].setSequence(19);
        catchGamePhase = 0;
        shiftTimer = 0;
    }

    private static boolean hasTile(int tile) {
        for (int i = 0; i < wantedTiles.length; i++) {
            if (wantedTiles[i] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the win or loss flag from catchGameWon and moves to phase 4.
     */
    private static void endCatchGame() {
        if (catchGamePhase == 0) {
            cancelled = true;
        }
        catchGamePhase = 4;
        if (catchGameWon) {
            winSoundPending = true;
            actorSprites[0].setSequence(0);
        } else {
            lossSoundPending = true;
            actorSprites[0].setSequence(26);
        }
    }

	// ════════════════════════════════════════════════════════════════════════
	// GAME LOGIC
	// ════════════════════════════════════════════════════════════════════════

	private static void resetState() {
		winSoundPending = false;
		lossSoundPending = false;
		hitAnimTimer = -1;
		score = 0;
		cellRunWon = false;
		penaltyBase = 0;
		laneIndex = 1;
		cellRunScrollX = 0;
		lastPassedCell = -1;
		thresholdLow = 0;
		thresholdLow = 0;
		buildLevelTable();
		cellRunPhase = 0;
		hitCellIndex = -1;
		redrawGameHeader = true;
	}

	/**
	 * Ends the current round: decides between win and fail and switches the
	 * first UI sprite to the matching sequence.
	 */
	private static void checkLevelEnd() {
		// A win stays set once reached; only an unset flag is recomputed from the score.
		if (!cellRunWon) {
			cellRunWon = score >= cellRunGoals[difficulty];
		}
		// cancelled is raised only when no gravity ticks were pending on entry.
		if (cellRunPhase == 0) {
			cancelled = true;
		}
		cellRunPhase = 2;
		actorSprites[0].setFlag(1048576, false);
		if (cellRunWon) {
			winSoundPending = true;
			actorSprites[0].setSequence(3);
		} else {
			lossSoundPending = true;
			actorSprites[0].setSequence(26);
		}
	}

	/**
	 * Builds the random cell table for the current difficulty, in groups of
	 * 3 to 5 cells separated by -1, keeping the share of kinds 1..3 near the
	 * level's target.
	 */
	private static void buildLevelTable() {
		// Sizes and periods are indexed by difficulty, so difficulty must be in range before this
		// runs.
		int slen = levelSizes[difficulty];
		cellRunKinds = new byte[slen];
		cellOffsets = new byte[slen];

		// Target count of kinds 1..3 is 6/5 of the level period plus one; a period of 10 gives 13.
		int target = cellRunGoals[difficulty] * 6 / 5 + 1;

		int i = 0;
		int lowCount = 0; // kinds 1..3 in the current group
		int lowTotal = 0; // kinds 1..3 overall

		int groupSize = randomInt(3, 5);
		int groupPos = 0;

		// Fixed start of the table
		cellRunKinds[i++] = (byte) -1;
		cellRunKinds[i++] = (byte) -1;
		cellRunKinds[i++] = (byte) 0;
		for (int j = 0; j < 3; j++)
			cellRunKinds[i++] = (byte) -1;

		// Each pass writes one cell, and possibly a separator, so i can grow by two per pass; the
		// i < slen test keeps the separator in bounds.
		while (i < slen) {
			cellRunKinds[i] = (byte) randomInt(1, 6);
			// Offsets are centred on zero by subtracting 5.
			cellOffsets[i] = (byte) (randomInt(0, 10) - 5);

			// Last cell of a group balances the group's kinds
			if (groupPos == groupSize - 1) {
				if (lowCount < groupSize - 2) {
					cellRunKinds[i] = (byte) randomInt(1, 3);
				} else if (lowCount > groupSize - 2) {
					cellRunKinds[i] = (byte) randomInt(4, 6);
				}
				cellOffsets[i] = (byte) (randomInt(0, 10) - 5);
			}

			// Keep the projected count of kinds 1..3 close to the target
			if (i > 6 && (lowTotal * (slen - 5 - 1)) / (i - 5 - 1) + 1 < target)
				cellRunKinds[i] = (byte) randomInt(1, 3);
			if (i > 6 && (lowTotal * (slen - 5 - 1)) / (i - 5 - 1) + 1 > target + 1)
				cellRunKinds[i] = (byte) randomInt(4, 6);

			if (cellRunKinds[i] >= 1 && cellRunKinds[i] <= 3) {
				lowCount++;
				lowTotal++;
			}
			i++;
			groupPos++;
			// cellLimit is the count of cells written, capped at slen - 1 once the table is full.
			cellLimit = i >= slen ? i - 1 : i;

			// A separator takes an index but is not counted in groupPos, and it is written only
			// when room remains.
			if (groupPos >= groupSize && i < slen) {
				cellRunKinds[i] = (byte) -1; // group separator
				i++;
				groupSize = randomInt(3, 5);
				groupPos = 0;
				lowCount = 0;
			}
		}

		// Penalty thresholds for scoring
		thresholdLow = ((cellLimit * 35) / 18);
		thresholdHigh = (((cellLimit * 2 * 35) / 3 + thresholdLow)) / 7;
	}

	/**
	 * Penalty from the base value, with extra weight past each threshold.
	 */
	private static int calcPenalty() {
		// With base 140 and thresholds 70 and 130: 840 + 70 + 2 * 10 = 930.
		int penalty = penaltyBase * 6;
		if (thresholdLow < penaltyBase)
			penalty += (penaltyBase - thresholdLow);
		if (thresholdHigh < penaltyBase)
			penalty += 2 * (penaltyBase - thresholdHigh);
		return penalty;
	}

	/**
	 * Final score: points fall off more steeply the lower the penalty range
	 * the player ends up in.
	 */
	private int computeScore() {
		int p = calcPenalty();
		// cellLimit * 35 is the largest possible value; with cellLimit 36 and penalty 930, r =
		// 330, points = 4125 and the result is 2 after the division by 1400.
		int r = cellLimit * 35 - p;
		int points;
		if (p > thresholdHigh) {
			points = r * 100 / 8;
		} else if (p > thresholdLow) {
			points = (cellLimit * 35 - thresholdHigh) * 100 / 8
					+ (thresholdHigh - p) * 100 / 7;
		} else {
			points = (cellLimit * 35 - thresholdHigh) * 100 / 8
					+ (thresholdHigh - thresholdLow) * 100 / 7
					+ (thresholdLow - p) * 100 / 6;
		}
		return points / 1400;
	}

	// ===== PIPELINE STEP HANDLERS =====
	// step 0=load next part, 1=draw progress, 2=start, 3=close

	private void runRacingGameLoadStep(int i) {
		if (i == 0) {
			if (raceLoadStep == -1)
				stopAudio();
			else if (raceLoadStep == 0) {
				loadPack(9, true);
				racerSprite = new SpriteNode(6, true);
				racerSprite.setPosition(racerX, racerY);
				racerSprite.setSequence(0);
				racerSprite.update();
			} else if (raceLoadStep == 1) {
				raceMarkerSprite = new SpriteNode(9, true);
				if (audioMode == 1) {
					// Releases every player of kinds 1, 3 and 10 among the 20 sounds, then
					// preloads this screen's set; nothing is touched unless audioMode is 1.
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(miniGameSoundIds);
				}
			} else if (raceLoadStep == 2) {
				backgroundSprite = new SpriteNode(3, true);
				backgroundSprite.setPosition(88, 0);
				backgroundSprite.setSequence(0);
				backgroundSprite.update();
			} else if (raceLoadStep == 3) {
				distanceMarkSprite = new SpriteNode(4, true);
				distanceMarkSprite.setPosition(0, 0);
				distanceMarkSprite.setSequence(0);
				distanceMarkSprite.update();
			} else if (raceLoadStep == 4) {
				leftPanelSprite = new SpriteNode(2, true);
				leftPanelSprite.setPosition(88, 0);
				leftPanelSprite.setSequence(0);
				leftPanelSprite.update();
			} else if (raceLoadStep == 5) {
				rightPanelSprite = new SpriteNode(5, true);
				rightPanelSprite.setPosition(176, 208);
				rightPanelSprite.setSequence(0);
				rightPanelSprite.update();
			} else if (raceLoadStep >= 6 && raceLoadStep < 10) {
				introWait++;
			} else {
				backBuffer.setClip(0, 0, 176, 238);
				backBuffer.clipRect(0, 0, 176, 238);
				// Tile both panels down the buffer
				for (int k = 0; k < 8; k++) {
					backgroundSprite.setPosition(88, k * 34);
					leftPanelSprite.setPosition(88, k * 34);
					backgroundSprite.draw(backBuffer);
					leftPanelSprite.draw(backBuffer);
				}
				raceLoaded = true;
				clearKeys();
				popTopState();
			}
			raceLoadStep++;
		} else if (i == 1) {
			// Steps run from -1 to 10, so progress is step + 1 out of 11.
			drawProgress(raceLoadStep + 1, 11);
		} else if (i == 2) {
			raceLoadStep = -1;
			introWait = 0;
			obstaclePositions = new int[6];
			nextRowPositions = new int[6];
			loadTitleText();
		} else if (i == 3) {
			playAudio(13, true, true);
			clearTitleText();
			clearKeys();
			nextHintText();
		}
	}

	private void runLaneGameLoadStep(int i) {
		if (i == 0) {
			if (game20LoadStep == -1)
				stopAudio();
			else if (game20LoadStep == 0) {
				loadPack(9, true);
				lanePlayerSprite = new SpriteNode(15, true);
				lanePlayerSprite.setSequence(choice - 1);
				if (audioMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(miniGameSoundIds);
				}
			} else if (game20LoadStep < 1 || game20LoadStep > 4) {
				laneGameLoaded = true;
				clearKeys();
				popTopState();
			}
			game20LoadStep++;
		} else if (i == 1) {
			int k = 6;
			int progressSteps = game20LoadStep + 1;
			// For this event, loading continues an earlier bar: start is skipped and
			// levelLoadSteps is added to both progress and total.
			if (pendingEvent == 1) {
				k = 6 + levelLoadSteps;
				progressSteps += levelLoadSteps;
			}
			drawProgress(progressSteps, k);
		} else if (i == 2) {
			game20LoadStep = -1;
			if (pendingEvent != 1) {
				loadTitleText();
			}
		} else if (i == 3) {
			playAudio(13, true, true);
			clearTitleText();
			clearKeys();
			nextHintText();
		}
	}

	private void runCatchGameLoadStep(int i) {
		if (i == 0) {
			if (catchGameLoadStep == -1) {
			} else if (catchGameLoadStep == 0) {
				loadPack(9, true);
				catcherSprite = new SpriteNode(19, true);
				catchTileSprite = new SpriteNode(18, true);
				catchTileSprite.setPosition(20, 150);
				catchTileSprite.setSequence(0);
				catchTileSprite.update();
				barSprite = new SpriteNode(20, true);
			} else if (catchGameLoadStep == 1) {
				if (audioMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(miniGameSoundIds);
				}
			} else if (catchGameLoadStep == 2) {
				catchGameLoaded = true;
				popTopState();
			}
			catchGameLoadStep++;
		} else if (i == 1) {
			int k = 5;
			int progressSteps = catchGameLoadStep + 1;
			if (pendingEvent == 2) {
				k = 5 + levelLoadSteps;
				progressSteps += levelLoadSteps;
			}
			drawProgress(progressSteps, k);
		} else if (i == 2) {
			catchGameLoadStep = -1;
			if (pendingEvent != 2) {
				loadTitleText();
			}
		} else if (i == 3) {
			playAudio(13, true, true);
			clearTitleText();
			clearKeys();
			nextHintText();
		}
	}

	private void runGame23LoadStep(int i) {
		if (i == 0) {
			// This pipeline uses loaderStep as its step counter and starts it at 0 rather than -1.
			if (loaderStep == 1) {
				keypadBackdropSprite = new SpriteNode(10, true);
				keypadBackdropSprite.setPosition(88, 104);
			} else if (loaderStep == 2) {
				if (audioMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(game23SoundIds);
				}
			} else if (loaderStep == 3) {
				keypadGameLoaded = true;
				popTopState();
			}
			loaderStep++;
		} else if (i == 1) {
			drawProgress(loaderStep, 3);
		} else if (i == 2) {
			loaderStep = 0;
			loadTitleText();
			loadPack(9, true);
		} else if (i == 3) {
			clearTitleText();
			clearKeys();
			nextHintText();
		}
	}

	private void runGame22LoadStep(int i) {
		if (i == 0) {
			if (game22LoadStep == -1) {
			} else if (game22LoadStep == 0) {
				loadPack(9, true);
				miniGameTileSprite = new SpriteNode(16, true, true);

				// Takes the first enemy with spriteSheetId 13; if none matches, animSprite keeps its
				// previous value.
				for (int k = 0; k < levelObjects.length; k++) {
					SpriteNode en = levelObjects[k];
					if (en.spriteSheetId == 13) {
						animSprite = en;
						animSprite.setSequence(1);
						break;
					}
				}
			} else if (game22LoadStep == 1) {
				if (audioMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(miniGameSoundIds);
				}
			} else if (game22LoadStep == 2) {
				// Memory is freed here, before the screen closes, so the close step does not free
				// it again.
				nextHintText();
				memoryGameLoaded = true;
				clearKeys();
				popTopState();
			}
			game22LoadStep++;
		} else if (i == 1) {
			int k = 3;
			int progressSteps = game22LoadStep + 1;
			if (pendingEvent == 4) {
				k = 3 + levelLoadSteps;
				progressSteps += levelLoadSteps;
			}
			drawProgress(progressSteps, k);
		} else if (i == 2) {
			game22LoadStep = -1;
			if (pendingEvent != 4) {
				loadTitleText();
			}
		} else if (i == 3) {
			playAudio(13, true, true);
			clearTitleText();
			clearKeys();
		}
	}

	private void runGame24LoadStep(int i) {
		if (i == 0) {
			if (game24LoadStep == -1) {
			} else if (game24LoadStep == 0) {
				loadPack(9, true);
				miniGameTileSprite = new SpriteNode(17, true, true);
				nextHintText();
			} else if (game24LoadStep == 1) {
				if (audioMode == 1) {
					for (int k = 0; k < 20; k++) {
						if (soundRetention[k] == 1 || soundRetention[k] == 3 || soundRetention[k] == 10)
							releaseSound(k);
					}
					preloadSounds(miniGameSoundIds);
				}
			} else if (game24LoadStep == 2) {
				// Rebuild the first UI sprite for the chosen variant
				if (rebuildHeroSprite) {
					actorSprites[0] = buildSprite(choice, true,
							false);
					rebuildHeroSprite = false;
				}
			} else {
				cellRunLoaded = true;
				clearKeys();
				popTopState();
			}
			game24LoadStep++;
		} else if (i == 1) {
			drawProgress(game24LoadStep + 1, 5);
		} else if (i == 2) {
			game24LoadStep = -1;
			loadTitleText();
		} else if (i == 3) {
			playAudio(13, true, true);
			clearTitleText();
			clearKeys();
		}
	}

	// ===== OPTIONS MENU INPUT HANDLERS =====

	// Confirmation dialog: 0 restarts the current mode, 1 leaves
	private void handlePlayAgainPrompt(int k, int stackIndex) {
		if (k == 0) {
			// The screen below runs first so it keeps updating underneath the dialog.
			dispatchState(stackIndex - 1, 0);
			// Input is handled only while this dialog is on top of the stack.
			if (stackIndex == currentIndex) {
				int result = handleMenuNavigation(choiceLabels.length, stackIndex, 262148, 2097408, -1);
				if (result == 0) {
					switch (pendingEvent) {
					case 0:
						resetRacingGame();
						break;
					case 1:
						resetLevel();
						break;
					case 2:
						initGame();
						break;
					case 3:
						resetGame23();
						break;
					case 4:
						resetGame22();
						break;
					case 5:
						resetState();
						break;
					}
					popTopState();
					// Music restarts unless the screen now on top is state 23.
					if (menuStack[currentIndex] != 23) {
						playAudio(13, true, true);
					}
				} else if (result == 1) {
					returnToMainMenu();
					menuSoundPending = true;
				}
			}
		} else if (k == 1) {
			redrawGameHeader = true;
			dispatchState(stackIndex - 1, 1);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);
			drawMenu();
			drawHudIcons(-1, 2, 0);
		} else if (k == 2) {
			cursorPositions[stackIndex] = 0;
			titleText = getText(0, 101);
			choiceLabels = yesNoLabels;
			clearKeys();
		} else if (k == 3) {
			titleText = null;
			choiceLabels = null;
		}
	}

	// Difficulty selection; mode 3 offers a third level
	private void handleDifficultyMenu(int k, int stackIndex) {
		if (k == 0) {
			dispatchState(stackIndex - 1, 0);
			if (stackIndex == currentIndex) {
				int result = handleMenuNavigation(choiceLabels.length, stackIndex, 262148, 2097408, -1);
				// -1 means back: both the state and the menu entry are popped.
				if (result == -1) {
					popTopState();
					popMenu();
				} else if (result >= 0) {
					// The result is the option index, which becomes the difficulty directly.
					difficulty = result;
					playedFromMenu = true;
					cancelled = false;
					switch (pendingEvent) {
					case 0:
						pushState(19);
						break;
					case 1:
						loadGameSlot = -1;
						pushState(41);
						break;
					case 2:
						loadGameSlot = -1;
						pushState(41);
						break;
					case 3:
						pushState(23);
						break;
					case 4:
						loadGameSlot = -1;
						pushState(41);
						break;
					case 5:
						pushState(24);
						rebuildHeroSprite = true;
						// This mode also picks a random variant for the end pipeline to rebuild
						// the first UI sprite from.
						choice = randomInt(1, 4);
						break;
					}
				}
			}
		} else if (k == 1) {
			dispatchState(stackIndex - 1, 1);
			drawMenu();
			drawIconPair(0, 2);
		} else if (k == 2) {
			cursorPositions[stackIndex] = 0;
			titleText = getText(0, 79);
			// Only mode 3 offers the third difficulty label.
			choiceLabels = pendingEvent == 3 ? new String[] {
					difficultyNames[0],
					difficultyNames[1],
					difficultyNames[2] }
					: new String[] {
							difficultyNames[0],
							difficultyNames[1] };
			clearKeys();
		} else if (k == 3) {
			titleText = null;
			choiceLabels = null;
		}
	}

    /**
     * Action 0 runs a tick, 1 paints, 2 sets up on entry, 3 tears down, and 4 only pauses. The
     * other handlers follow the same codes.
     */
    private void handleCityMap(int action, int index) {
        int result;
        if (action == 0) {
            if (consumePending()) {
                return;
            }
            // The state underneath is updated first. Only the topmost state (index ==
            // currentIndex) reads input.
            dispatchState(index - 1, 0);
            if (index == currentIndex) {
                captionBannerSprite.update();
                if (!placeChosen) {
                    {
                        // A result of -1 pushes state 27, and a result of 0 or more is a chosen
                        // entry. Other negative results mean no choice was made; only cursor
                        // movement is handled then.
                        if ((result = navigateMenu(listedPlaces.length, index)) == -1) {
                            pushState(27);
                        } else if (result >= 0) {
                            byte selected;
                            selected = listedPlaces[result];
                            placeChosen = true;
                            // Each of the 7 sprites has three sequence banks: n is normal, 7 + n
                            // is highlighted, and 14 + n is chosen. For slot 2 these are 2, 9 and
                            // 16.
                            placeSprites[selected].setSequence(14 + selected);
                            targetLevel = selected;
                        } else if (cursorPositions[index] != lastCursor[index]) {
                            byte selected;
                            selected = listedPlaces[cursorPositions[index]];
                            placeSprites[selected].setSequence(7 + selected);
                            selected = listedPlaces[lastCursor[index]];
                            placeSprites[selected].setSequence(selected);
                        }
                    }
                } else {
                    byte selected;
                    selected = listedPlaces[cursorPositions[index]];
                    // After a choice, the screen waits for the chosen animation to reach its last
                    // frame before it leaves. Slot 6 goes to state 62, and every other slot goes
                    // to state 9.
                    if (placeSprites[selected].isLastFrame()) {
                        levelIndex = targetLevel;
                        if (targetLevel == 6) {
                            setCurrentTime(currentMinute + 30);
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
                    // Each hour event fires once: morningReportPending and fastMode keep the pushes from
                    // repeating on later ticks.
                    if ((g = currentHour) >= 22 && g < 23 && !lateNoticeShown) {
                        dialogueId = 200;
                        pushState(51);
                        lateNoticeShown = true;
                        return;
                    } else if (g >= 23 || g < 8) {
                        if (!fastMode) {
                            dialogueId = 205;
                            pushState(51);
                            fastMode = true;
                            return;
                        } else if (autoPlay) {
                            replaceState(9);
                            // choice is 1-based here, so homeLevels is read at choice - 1.
                            if (levelIndex != homeLevels[(choice - 1)]) {
                                targetLevel = homeLevels[(choice - 1)];
                                levelLoaded = false;
                                levelEventChecked = false;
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
            selected = listedPlaces[cursorPositions[index]];
            for (int i = 0; i < 7; i++) {
                if (unlockedPlaces[i] == 1 && selected != i) {
                    placeSprites[i].update();
                    placeSprites[i].drawClipped(graphics);
                }
            }
            // The selected sprite is drawn last, so it appears above the other cleared ones.
            placeSprites[selected].update();
            placeSprites[selected].drawClipped(graphics);
            // Reset the full 176x208 clip so the caption and banners below are not limited by any
            // clip set while the sprites were drawn.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            textRenderer.drawText(graphics, getMessage(selected), 88, 180, 0, 3);
            // The same banner sprite is drawn at both ends of the caption row, at x 16 and x 160,
            // with flag 1 off and then on.
            captionBannerSprite.setPosition(16, 180);
            captionBannerSprite.setFlag(1, false);
            captionBannerSprite.drawClipped(graphics);
            captionBannerSprite.setPosition(160, 180);
            captionBannerSprite.setFlag(1, true);
            captionBannerSprite.drawClipped(graphics);
            needsRedraw = true;
            drawPanel();
            if (index == currentIndex && !placeChosen) {
                drawIconPair(3, 2);
                return;
            }
        } else if (action == 2) {
            // countFlags() must equal the number of placeMenuOrder entries whose unlockedPlaces is 1. If
            // it is larger, trailing zeros remain; if it is smaller, the fill overruns. At least
            // one entry is needed, because the cursor entry is read straight after.
            listedPlaces = new byte[countFlags()];
            {
                int i;
                int j;
                i = 0;
                for (j = 0; j < 7; j++) {
                    if (unlockedPlaces[placeMenuOrder[j]] == 1) {
                        listedPlaces[i++] = placeMenuOrder[j];
                    }
                }
                for (i = 0; i < listedPlaces.length; i++) {
                    // If levelIndex is not in the list, the previous cursor position is kept, and
                    // it must still be within the new list.
                    if (listedPlaces[i] == levelIndex) {
                        cursorPositions[index] = i;
                        break;
                    }
                }
                byte selected;
                selected = listedPlaces[cursorPositions[index]];
                for (int level = 0; level < 7; level++) {
                    if (level == selected) {
                        placeSprites[level].setSequence(7 + level);
                    } else {
                        placeSprites[level].setSequence(level);
                    }
                }
                placeChosen = false;
                pauseGame();
                clearKeys();
                return;
            }
        } else if (action == 3) {
            // The null checks let teardown run after a partial setup or more than once.
            for (int i = 0; i < 7; ++i) {
                if (placeSprites[i] != null) {
                    placeSprites[i].release();
                    placeSprites[i] = null;
                }
            }
            if (captionBannerSprite != null) {
                captionBannerSprite.release();
                captionBannerSprite = null;
            }
            listedPlaces = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    private void handleMapLoading(int step) {
        switch (step) {
            case 0:
                SpriteNode sprite;
                if (cityMapLoadStep != -1) {
                    {
                        if (cityMapLoadStep == 0) {
                            loadPack(11, true);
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
                        } else if (cityMapLoadStep == 1) {
                            captionBannerSprite = new SpriteNode(1, true);
                            captionBannerSprite.setSequence(21);
                            placeSprites = new SpriteNode[7];
                            for (int i = 0; i < 7; ++i) {
                                (placeSprites[i] = new SpriteNode(1, true)).setPosition(spriteXs[i], spriteYs[i]);
                            }
                        } else {
                            replaceState(8);
                        }
                    }
                }
                // Entry sets cityMapLoadStep to -1, so the first tick after entry only advances it to
                // 0. Loading then runs one step per tick: step 0 is sound and background, step 1
                // creates the sprites, and any later step switches to state 8.
                ++cityMapLoadStep;
                return;
            case 1:
                // The progress bar counts three loading steps.
                drawProgress(cityMapLoadStep + 1, 3);
                return;
            case 2:
                clearObjects();
                loadTitleText();
                cityMapLoadStep = -1;
                inTransition = true;
                return;
            case 3:
                clearTitleText();
                clearKeys();
                break;
        }
    }

    private void handleGameStart(int action) {
        if (action == 0) {
            switch (gameSetupStep) {
                case 0:
                    stopAudio();
                    releaseLayers(true);
                    ++gameSetupStep;
                    return;
                case 1:
                    // The save happens before skillLevels is replaced on the next line.
                    if (gameOver) {
                        saveGame();
                    }
                    skillLevels = new byte[9][6];
                    ++gameSetupStep;
                    return;
                case 2:
                    setCurrentTime(1920);
                    initUnitLevels();
                    ++gameSetupStep;
                    return;
                case 3:
                    fullClip = true;
                    ++gameSetupStep;
                    return;
                case 4:
                    // choice is drawn again only when an event is pending; otherwise it keeps its
                    // earlier value. It must be at least 1 for the unitClasses read below.
                    if (pendingEvent >= 0) {
                        choice = randomInt(1, 4);
                    }
                    // A pending choice other than -1 loads the saved game; otherwise a new game
                    // starts at defaultStage.
                    if (loadGameSlot != -1) {
                        loadGame();
                    } else {
                        notificationPending = false;
                        startNewGame();
                        loadStageData();
                        levelIndex = defaultStage;
                    }
                    if (isAllDone() && sectionGoalTexts[currentSection].length > 0) {
                        sectionGoalTexts[currentSection] = new int[0];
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
                            phase = unitClasses[choice - 1];
                            break;
                        case 2:
                            levelIndex = 5;
                            break;
                    }
                    ++gameSetupStep;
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
            drawProgress(gameSetupStep, 48);
            return;
        }
        if (action == 2) {
            gameSetupStep = 0;
            fullRedraw = true;
            loadTitleText();
            keepLoadingTitle = true;
            return;
        }
        if (action == 3) {
            clearKeys();
        }
    }

    private void handleStatChangeBox(int action, int index) {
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
                            for (int i = 0; i < statRowCodes.length; ++i) {
                                if (statRowCodes[i] == -1) {
                                    if (pendingMoneyChange == 0) {
                                        continue;
                                    }
                                    if (pendingMoneyChange > 0) {
                                        playEffect(15, true);
                                    }
                                    setMoney(playerMoney + pendingMoneyChange);
                                    pendingMoneyChange = 0;
                                    zero = false;
                                } else if (statRowCodes[i] < 4) {
                                    byte slotIdx = statRowCodes[i];
                                    if (pendingSlotChanges[slotIdx] == 0) {
                                        continue;
                                    }
                                    setValue(slotIdx, playerStats[slotIdx] + pendingSlotChanges[slotIdx]);
                                    pendingSlotChanges[slotIdx] = 0;
                                    zero = false;
                                } else {
                                    int auxIdx = statRowCodes[i] - 4;
                                    if (pendingLevelChanges[auxIdx] == 0) {
                                        continue;
                                    }
                                    adjustValue(auxIdx, charLevel[auxIdx] + pendingLevelChanges[auxIdx]);
                                    pendingLevelChanges[auxIdx] = 0;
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
                        if ((keysPressed & 0x4000) != 0 || timer < 0 || (keysPressed & 0x20) != 0) {
                            int temp;
                            popTopState();
                            // Only one follow-up dialog is pushed per close, and a capped level
                            // takes priority over pendingVeteran. Each is reset to -1 so it is shown
                            // only once.
                            if (cappedCharacter >= 0) {
                                temp = getWeakerIndex(cappedCharacter);
                                dialogArgs = new String[2];
                                dialogArgs[0] = statNames[temp];
                                dialogArgs[1] = characterNames[cappedCharacter];
                                dialogueCharacter = cappedCharacter;
                                // dialogueId is set to a different value on each path before state
                                // 51 is pushed (200, 202, 205, 209).
                                dialogueId = 202;
                                pushState(51);
                                cappedCharacter = -1;
                            } else if (pendingVeteran >= 0) {
                                dialogueCharacter = pendingVeteran;
                                dialogueId = 209;
                                pushState(51);
                                pendingVeteran = -1;
                            }
                        }
                        break;
                }
                --timer;
                // Key 0x4000 or 0x20 skips the animation and applies every remaining change at
                // once. These loops assume pendingSlotChanges has at least 4 entries and pendingLevelChanges at least
                // 9.
                if ((mode == 1 || mode == 2) && (((keysPressed & 0x4000) != 0) || (keysPressed & 0x20) != 0)) {
                    int slot;
                    mode = 3;
                    timer = 30;
                    if (pendingSlotChanges != null) {
                        for (slot = 0; slot < 4; ++slot) {
                            setValue(slot, playerStats[slot] + pendingSlotChanges[slot]);
                            pendingSlotChanges[slot] = 0;
                        }
                    }
                    if (pendingLevelChanges != null) {
                        for (slot = 0; slot < 9; ++slot) {
                            adjustValue(slot, charLevel[slot] + pendingLevelChanges[slot]);
                            pendingLevelChanges[slot] = 0;
                        }
                    }
                    setMoney(playerMoney + pendingMoneyChange);
                    pendingMoneyChange = 0;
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
                    for (int i = 0; i < statRowCodes.length; ++i) {
                        short r;
                        int indent = 16 + (statIconSprite.font.getWidth() >> 1);
                        if (statRowCodes[i] == -1) {
                            r = adjustGold(pendingMoneyChange);
                            drawStatRow(indent, height, statIconSprite, 4, getText(0, 33), pendingMoneyChange, statRowIsGain[i], playerMoney, r);
                        } else {
                            if (statRowCodes[i] < 4) {
                                j = statRowCodes[i];
                                r = adjustSlot(pendingSlotChanges[j], j);
                                drawStatRow(indent, height, statIconSprite, j, statNames[j], pendingSlotChanges[j], statRowIsGain[i], playerStats[j], r);
                            } else {
                                j = statRowCodes[i] - 4;
                                r = adjustStat(pendingLevelChanges[j], j);
                                drawStatRow(indent, height, unitIconSprite, j - 1, characterNames[j] + " " + getText(0, 29), pendingLevelChanges[j], statRowIsGain[i], charLevel[j], r);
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
            if (pendingSlotChanges != null) {
                int slot;
                for (slot = 0; slot < pendingSlotChanges.length; ++slot) {
                    if (pendingSlotChanges[slot] != 0) {
                        ++listCount;
                    }
                }
            }
            if (pendingLevelChanges != null) {
                int i;
                for (i = 0; i < pendingLevelChanges.length; ++i) {
                    if (pendingLevelChanges[i] != 0) {
                        ++listCount;
                    }
                }
            }
            if (pendingMoneyChange != 0) {
                ++listCount;
            }
            // statRowCodes holds codes: 0 to 3 are slot indexes, 4 and above are aux index + 4, and
            // -1 is the coin row. Gains are listed first (slots, then levels, then coins),
            // followed by losses in the same order. statRowIsGain marks the gains. Both passes
            // together fill exactly listCount entries, because listCount counted every nonzero
            // change.
            statRowCodes = new byte[listCount];
            statRowIsGain = new boolean[listCount];
            {
                int i = 0;
                int slot;
                int auxIndex;
                int lossIndex;
                if (pendingSlotChanges != null) {
                    for (slot = 0; slot < pendingSlotChanges.length; ++slot) {
                        if (pendingSlotChanges[slot] > 0) {
                            statRowCodes[i] = (byte) slot;
                            statRowIsGain[i] = true;
                            ++i;
                        }
                    }
                }
                if (pendingLevelChanges != null) {
                    for (auxIndex = 0; auxIndex < pendingLevelChanges.length; ++auxIndex) {
                        if (pendingLevelChanges[auxIndex] > 0) {
                            statRowCodes[i] = (byte) (auxIndex + 4);
                            statRowIsGain[i] = true;
                            ++i;
                        }
                    }
                }
                if (pendingMoneyChange > 0) {
                    statRowCodes[i] = -1;
                    statRowIsGain[i] = true;
                    ++i;
                }
                if (pendingSlotChanges != null) {
                    for (lossIndex = 0; lossIndex < pendingSlotChanges.length; ++lossIndex) {
                        if (pendingSlotChanges[lossIndex] < 0) {
                            statRowCodes[i] = (byte) lossIndex;
                            statRowIsGain[i] = false;
                            ++i;
                        }
                    }
                }
                if (pendingLevelChanges != null) {
                    for (lossIndex = 0; lossIndex < pendingLevelChanges.length; ++lossIndex) {
                        if (pendingLevelChanges[lossIndex] < 0) {
                            statRowCodes[i] = (byte) (lossIndex + 4);
                            statRowIsGain[i] = false;
                            ++i;
                        }
                    }
                }
                if (pendingMoneyChange < 0) {
                    statRowCodes[i] = -1;
                    statRowIsGain[i] = false;
                }
                clearKeys();
                return;
            }
        } else if (action == 3) {
            mode = 0;
            pendingSlotChanges = null;
            pendingLevelChanges = null;
            statRowCodes = null;
            statRowIsGain = null;
            reportLevelCap = true;
            resumeGame();
            return;
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void prepareRewards(byte[] slotChanges, byte[] levelChanges, int coins) {
        prepareRewardsWithCaption(slotChanges, levelChanges, coins, getText(0, 23));
    }

    private static void prepareRewardsWithCaption(byte[] slotChanges, byte[] levelChanges, int coins, String title) {
        pendingSlotChanges = slotChanges;
        pendingLevelChanges = levelChanges;
        pendingMoneyChange = (short) coins;
        caption = title;
        if (pendingSlotChanges != null) {
            for (int i = 1; i < 7; i++) {
                if (i != choice) {
                    // A level may not exceed the weaker of its two linked slots; the excess is taken back.
                    byte first = linkedStatPairs[(i << 1) + 0];
                    byte second = linkedStatPairs[(i << 1) + 1];
                    // Weaker means the slot with the lower total after this change; a tie picks
                    // the second slot. For example, with level 5 and the weaker slot at 3 with a
                    // change of -1, the excess is 5 - 3 - (-1)... more precisely 5 - (3 + -1) = 3,
                    // so pendingLevelChanges[i] becomes -3 and the level ends at 2.
                    byte weaker = playerStats[first] + pendingSlotChanges[first] < playerStats[second] + pendingSlotChanges[second] ? first : second;
                    byte excess = (byte) (charLevel[i] - playerStats[weaker] - pendingSlotChanges[weaker]);
                    if (pendingLevelChanges != null) {
                        // A level change already queued counts toward the excess, so a gain that
                        // would pass the cap is cut back too.
                        excess += pendingLevelChanges[i];
                    }
                    // Levels at zero are never reduced. cappedCharacter ends up as the last level
                    // that was cut; its dialog is shown when the reward screen closes.
                    if (excess > 0 && charLevel[i] > 0) {
                        if (pendingLevelChanges == null) {
                            pendingLevelChanges = new byte[9];
                        }
                        pendingLevelChanges[i] -= excess;
                        cappedCharacter = i;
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
        x += 2 + (sprite.font.getWidth() >> 1);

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
                valW = plusFont.measureText(valStr);

                // The bold and minus fonts are drawn one pixel lower than textRenderer, which
                // keeps them on the same line.
                plusFont.drawText(graphics, valStr, x, y + 1, 0, 2);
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
            plusFont.drawText(graphics, "+" + delta, x, y + 1, 0, 2);
        } else if (changeValue < 0) {
            minusFont.drawText(graphics, "" + delta, x, y + 1, 0, 2);
        }
    }

    private void handleMessageBox(int action, int index) {
        if (action == 0) {
            dispatchState(index - 1, 0);
            // The dialog closes only on key 0x4000. The screen underneath keeps updating and is
            // painted first.
            if (index == currentIndex && (keysPressed & 0x4000) != 0) {
                popTopState();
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
            clearKeys();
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

	/**
	 * Drives the dialogue screen. Code 0 updates, 1 paints, 2 opens, 3 closes and 4 pauses; any
	 * other code is ignored.
	 */
	private void handleDialogue(int code, int screen) {

		if (code == 0) {
			dispatchState(screen - 1, 0);
			// Stop as soon as this screen is no longer current, since the dispatch and the tag
			// handling can switch screens.
			if (screen != currentIndex) {
				return;
			}
			if (blockedInput) {
				if (skipRequested) {
					// Skipping still runs the tags of every remaining line so their effects
					// happen, then closes the dialogue as its last line does. [N] and [P] tags
					// are ignored while skipping.
					for (int line = lineIndex + 1; line < dialogueLines.length; line++) {
						dialogueLines[line] = expandTags(dialogueLines[line]);
						if (screen != currentIndex) {
							return;
						}
					}
					busy = true;
					popTopState();
					skipPaint = false;
				} else if (!boxShown) {
					pushState(52);
				} else {
					if (firstLine) {
						dialogueLines[0] = expandTags(dialogueLines[0]);
						firstLine = false;
					}
					// Move every actor one step towards its target and pick a walking sequence
					for (int slot = 0; slot < 9; slot++) {
						if (actorSprites[slot] != null && (actorX[slot] != actorTargetX[slot] || actorY[slot] != actorTargetY[slot])) {
							// Snap to the target when it is closer than one step. Otherwise a step
							// of 2 from x 10 towards 11 would overshoot to 12 and bounce around
							// the target forever.
							if (Math.abs(actorX[slot] - actorTargetX[slot]) < actorMoveStep[slot]) {
								actorX[slot] = actorTargetX[slot];
							}
							if (Math.abs(actorY[slot] - actorTargetY[slot]) < actorMoveStep[slot]) {
								actorY[slot] = actorTargetY[slot];
							}
							int stepX = 0;
							int stepY = 0;
							if (actorX[slot] > actorTargetX[slot]) {
								stepX = -actorMoveStep[slot];
							} else if (actorX[slot] < actorTargetX[slot]) {
								stepX = actorMoveStep[slot];
							}
							if (actorY[slot] > actorTargetY[slot]) {
								stepY = -actorMoveStep[slot];
							} else if (actorY[slot] < actorTargetY[slot]) {
								stepY = actorMoveStep[slot];
							}
							actorX[slot] += stepX;
							actorY[slot] += stepY;
							actorSprites[slot].setPosition(actorX[slot], actorY[slot]);
							if (actorX[slot] == actorTargetX[slot] && actorY[slot] == actorTargetY[slot]) {
								if (arrivalSequence[slot] >= 0) {
									actorSprites[slot].setSequence(arrivalSequence[slot]);
								}
								// -1 means no arrival sequence is pending, so the sequence is
								// applied only once.
								arrivalSequence[slot] = -1;
							} else {
								// Walking sequences by direction, with y growing downwards: 4
								// right, 6 left, 7 down, 5 up, 8 down-right, 9 up-right, 10
								// up-left, 11 down-left.
								int sequence = -1;
								if (stepX > 0) {
									if (stepY < 0) {
										sequence = 9;
									} else if (stepY > 0) {
										sequence = 8;
									} else {
										sequence = 4;
									}
								} else if (stepX < 0) {
									if (stepY < 0) {
										sequence = 10;
									} else if (stepY > 0) {
										sequence = 11;
									} else {
										sequence = 6;
									}
								} else if (stepY > 0) {
									sequence = 7;
								} else if (stepY < 0) {
									sequence = 5;
								}
								if (actorSprites[slot].sequence != sequence) {
									actorSprites[slot].setSequence(sequence);
									actorSprites[slot].setFlag(1, false);
								}
							}
						}
					}
					if (choiceMode) {
						int selection;
						// A result of -1 or 1 closes the dialogue, 0 accepts the first answer, and
						// any other value means the menu is still open.
						if ((selection = handleMenuNavigation(choiceLabels.length, screen, 262148, 2097408, -1)) == -1 || selection == 1) {
							choiceAccepted = false;
							busy = true;
							popTopState();
							return;
						}
						if (selection != 0) {
							return;
						}
						choiceAccepted = true;
						choiceMode = false;
						advanceDialogue = true;
						// The accepted answer also starts the timed action when one is active and
						// this dialogue is the entry named in its action row.
						if (actionActive == 1 && dialogueId == actionTable[actionIndex][2]) {
							actionStep = 7;
							int offset = actionTable[actionIndex][4];
							acceptedMinute = currentMinute;
							setCurrentTime(currentMinute + offset);
						}
					}
					// frameTimer is reset to 71 after each line, so this block runs on every
					// update.
					if ((frameTimer -= 71) <= 0) {
						// autoAdvanceTicks holds the ticks left before an automatic advance set by a
						// [D] tag. A value of -1 never counts down and never reaches 0, so it
						// means waiting for a key or a tag.
						if (autoAdvanceTicks > 0) {
							autoAdvanceTicks--;
						}
						if (autoAdvanceTicks == 0 || advanceDialogue || (keysPressed & 0x408020) != 0) {
							if ((keysPressed & 0x408020) != 0) {
								playEffect(16, true);
							}
							autoAdvanceTicks = -1;
							advanceDialogue = false;
							if (lineIndex == dialogueLines.length - 1) {
								busy = true;
								popTopState();
								skipPaint = false;
							} else {
								// Only ten entries are kept; once the array is full, position 9 is
								// overwritten with each new line.
								history[historyPos++] = (short) textTimer;
								if (historyPos == 10) {
									historyPos--;
								}
								textTimer = nextTextY;
								lineIndex++;
								dialogueLines[lineIndex] = expandTags(dialogueLines[lineIndex]);
								frameTimer = 71;
								redrawTextBox = true;
								scrollX = 0;
								screenHeight = 208;
							}
							fullRedraw = true;
						}

					}
					if ((keysPressed & 0x0004000) != 0) {
						skipRequested = true;
					}
					tickFade();
				}
			} else {
				popTopState();
				return;
			}
			return;
		} else if (code == 1) {
			dispatchState(screen - 1, 1);
			if (screen == currentIndex) {
				if (!boxShown) {
					return;
				}
				redrawTextBox = true;
				if (fadeActive || redrawTextBox) {
					String line = dialogueLines[lineIndex];
					graphics.setClip(0, 0, 176, 208);
					graphics.clipRect(0, 0, 176, 208);
					if (line.length() > 0) {
						redrawTextBox = false;
						graphics.setColor(16777215);
						graphics.fillRect(boxX, 148, dialogueBoxWidth, 46);
						graphics.setColor(0);
						graphics.drawRect(boxX, 148, dialogueBoxWidth - 1, 46);
						nextTextY = smallFont.drawWrapped(graphics, line, dialogueTextX, 152, dialogueWrapWidth, 0, 10, 0);
						if (speakerPortrait != null) {
							speakerPortrait.drawClipped(graphics);
						}
					}
					drawIconPair(choiceMode ? 0 : 1, 2);
				}
				if (choiceMode) {
					drawMenu();
				}
			}
			drawFade(graphics);
			return;
		} else if (code == 2) {
			skipRequested = false;
			choiceMode = false;
			historyPos = 0;
			textTimer = 0;
			frameTimer = 71;
			lineIndex = 0;
			blockedInput = true;
			advanceDialogue = false;
			history = new short[10];
			pauseGame();

			// Targets start equal to the current positions, so no actor moves until an [M] tag
			// gives it a target. Speed starts at 1 pixel per update.
			for (int i = 0; i < 9; i++) {
				actorFrozen[i] = true;
				actorTargetX[i] = actorX[i];
				actorTargetY[i] = actorY[i];
				actorMoveStep[i] = 1;
			}

			speakerPortrait = null;

			for (int i = 0; i < 9; i++) {
				if (i != 0 && actorSprites[i] != null) {
					turnActor(i, 0);
					turnActor(0, i);
				}
				if (actorSprites[i] != null) {
					saveUnitState(i);
				}
			}

			String dialogueText = getText(7, dialogueId);
			// "[Lnnn]" continues the text with the entry nnn
			if (dialogueText.indexOf("[L") > -1) {
				// The link tag is read as the first six characters: "[L012]Hi" becomes "Hi"
				// followed by entry 12.
				int linked = Integer.parseInt(dialogueText.substring(2, 5));
				dialogueText = dialogueText.substring(6) + getText(7, linked);
			}
			if (actionActive == 1) {
				int found;
				// Every "%t" is replaced, not just the first one.
				while ((found = dialogueText.indexOf("%t")) > -1) {
					dialogueText = dialogueText.substring(0, found) + formatClock(meetingMinute) + dialogueText.substring(found + "%t".length());
				}
			}
			if (dialogArgs != null) {
				dialogueText = formatTemplate(dialogueText, dialogArgs);
			}

			// The counts are cleared before the prescan appends the actors and layers to load.
			portraitQueueLength = 0;
			actorQueueLength = 0;
			hasKTag = false;

			prescanTags(dialogueText);

			boxShown = false;
			wrapText(dialogueText);
			clearKeys();
			return;
		} else {
			if (code == 3) {
				titleText = null;
				choiceLabels = null;
				dialogueLines = null;
				speakerPortrait = null;
				history = null;
				dialogArgs = null;
				resumeGame();
				for (int i = 0; i < 9; i++) {
					actorFrozen[i] = false;
					restoreUnitState(i);
					clearUnitPath(i);
					// Queued actors that cannot enter the current level lose flag 2, but only when
					// the text held a [K] tag.
					if (i != 0 && hasKTag && isQueued(i)) {
						if (!canUnitEnter(i, levelIndex)) {
							setActorFlag(i, 2, false);
						}
					}
				}
				releaseLayers(false);
				autoPlay = true;
				// Input stays blocked while arrivalDialogueIds holds a non-zero entry for the selected slot.
				if (arrivalDialogueIds[targetLevel] == 0) {
					blockedInput = false;
				}
			} else {
				if (code == 4) {
					pauseGame();
				}
				return;
			}
			fadeActive = false;
			return;
		}
	}

	// Splits the text into lines; '_' marks a break, and a break is inserted after every fourth line of a box.
	private void wrapText(String text) {
		int lineCount = 1;
		int lineWidth = 0;
		int pageLine = 1;
		int breakPos = 0;
		int wordWidth = 0;
		int inTag = 0;
		resetTransition();
		int questionStart = -1;

		int pos;
		for (pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			if (inTag != 0) {
				inTag = ch != ']' ? 1 : 0;
			} else {
				int width;
				switch (ch) {
					// A colon ends a question prompt only after "[Q". Anywhere else it falls
					// through and is measured as an ordinary character.
					case ':':
						if (questionStart >= 0) {
							if (wordWidth + lineWidth >= dialogueWrapWidth) {
								lineWidth = wordWidth + 4 + smallFont.font.letterSpacing;
								// When a box would get a fifth line, a '_' goes in at the start of
								// the current word, so that word opens a new box. lineCount must
								// rise with every inserted '_' because it sizes dialogueLines.
								if (++pageLine > 4 && breakPos < text.length()) {
									text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
									pageLine = 1;
									lineCount++;
								}
								wordWidth = 0;
							}

							int lastBreak;
							// A prompt that already holds a break is split at its last '_'. The
							// text before it stays plain and the question tag restarts after it,
							// so "[QAb_Cd:yes:no]" becomes "Ab_[QCd:yes:no]" and only the last box
							// carries the question.
							if ((lastBreak = text.lastIndexOf(95, pos)) > questionStart) {
								String prefix = "";
								if (questionStart > 0) {
									prefix = prefix + text.substring(0, questionStart);
								}
								text = prefix + text.substring(questionStart + 2, lastBreak + 1) + "[Q" + text.substring(lastBreak + 1, pos) + text.substring(pos, text.length());
								questionStart = -1;
							}

							// The answers are never measured; the scan resumes after the closing
							// ']'.
							pos = text.indexOf(93, pos);
							continue;
						}
					default:
						width = wordWidth;
						break;
					case '[':
						if (text.charAt(pos + 1) == 'Q') {
							questionStart = pos++;
						} else {
							inTag = 1;
							if (text.charAt(pos + 1) == 'P') {
								if (text.charAt(pos + 2) == 'C') {
									resetTransition();
								} else {
									startTransition();
								}
							}
						}
						continue;
					case '_':
						if (wordWidth + lineWidth >= dialogueWrapWidth) {
							if (++pageLine > 4 && breakPos < text.length()) {
								text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
								lineCount++;
								pos++;
							}
						}
						wordWidth = 0;
						breakPos = pos + 1;
						lineCount++;
						lineWidth = 0;
						pageLine = 1;
						continue;
					case ' ':
						// A space directly before '?', '!' or '.' is not a break point, so that
						// punctuation never starts a line on its own.
						if (pos < text.length() - 1 && text.charAt(pos + 1) != '?' && text.charAt(pos + 1) != '!' && text.charAt(pos + 1) != '.') {
							if (wordWidth + lineWidth < dialogueWrapWidth) {
								// Each word costs its glyph advances plus 4 pixels and the font
								// spacing for the space after it.
								lineWidth += wordWidth + 4 + smallFont.font.letterSpacing;
							} else {
								lineWidth = wordWidth + 4 + smallFont.font.letterSpacing;
								if (++pageLine > 4 && breakPos < text.length()) {
									text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
									pageLine = 1;
									pos++;
									lineCount++;
								}
							}
							wordWidth = 0;
							breakPos = pos + 1;
							continue;
						}
						width = wordWidth;
						break;
				}
				wordWidth = width + (smallFont.charAdvance(ch) + smallFont.font.letterSpacing);
			}

		}

		if (wordWidth + lineWidth >= dialogueWrapWidth) {
			if (++pageLine > 4 && breakPos < text.length()) {
				text = text.substring(0, breakPos) + "_" + text.substring(breakPos);
				lineCount++;
			}
		}

		// dialogueLines has one entry per '_' plus one, so lineCount has to match the final number of
		// breaks exactly.
		dialogueLines = new String[lineCount];
		pos = 0;
		int start = 0;

		int end;
		while ((end = text.indexOf(95, start)) != -1) {
			dialogueLines[pos++] = text.substring(start, end);
			start = end + 1;
		}

		dialogueLines[pos] = text.substring(start);
	}

	// Collects the actors and layers the tags refer to; stops at a level tag for another level.
	private static void prescanTags(String view) {
		int length = view.length();

		for (int pos = 0; pos < length; pos++) {
			if (view.charAt(pos) == '[') {
				switch (view.charAt(pos + 1)) {
					case 'K':
						hasKTag = true;
						break;
					case 'N': {
						// Actor digits map '0' to '9' onto 0 to 9. Only actors without a sprite
						// are appended, and the same actor may be listed more than once.
						int actor = view.charAt(pos + 2) - 48;
						if (actorSprites[actor] == null) {
							actorLoadQueue[actorQueueLength++] = (byte) actor;
						}
						break;
					}
					case 'P': {
						char target;
						if ((target = view.charAt(pos + 2)) != 'C') {
							int layer;
							// 'V' and '0' resolve to dialogueCharacter and choice exactly as in expandTags,
							// so the layer loaded here matches the one shown later.
							if (target == 'V') {
								layer = dialogueCharacter;
							} else if ((layer = target - 48) == 0) {
								layer = choice;
							}

							if (portraitSprites[layer] == null) {
								boolean missing = true;

								for (int i = 0; i < portraitQueueLength; i++) {
									if (portraitLoadQueue[i] == layer) {
										missing = false;
										break;
									}
								}

								if (missing) {
									portraitLoadQueue[portraitQueueLength++] = (byte) layer;
								}
							}
						}
						break;
					}
					case 'l':
						// Later tags are not needed, because expandTags leaves the dialogue at a
						// tag for another level.
						if (view.charAt(pos + 2) - 48 != levelIndex) {
							return;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Runs the [..] tags of a line and returns its plain text; a question tag returns its prompt.
	private String expandTags(String whatToParse) {
		String result = "";
		int limit = whatToParse.length();

		for (int pos = 0; pos < limit; pos++) {
			char ch;
			if ((ch = whatToParse.charAt(pos)) == '[') {
				int endIndex = whatToParse.indexOf(93, pos);
				String tag = whatToParse.substring(pos, endIndex + 1);
				pos = endIndex;
				switch (tag.charAt(1)) {
					case 'A': {
						int actor = tag.charAt(2) - 48;
						boolean animated = tag.charAt(3) == 'y';
						// Format [A<actor><y or n><sequence>]: snaps the actor to its target, then
						// sets its animation flag and sequence.
						int sequence = Integer.parseInt(tag.substring(4, tag.length() - 1));
						actorX[actor] = actorTargetX[actor];
						actorY[actor] = actorTargetY[actor];
						if (actorSprites[actor] != null) {
							actorSprites[actor].setFlag(1, animated);
							actorSprites[actor].setSequence(sequence);
						}
						break;
					}
					case 'D':
						autoAdvanceTicks = Short.parseShort(tag.substring(2, tag.length() - 1));
						break;
					case 'E':
						setUnitMode(tag.charAt(2) - 48, 2);
						break;
					case 'F':
						fadeToBlack = false;
						fadeActive = true;
						resetFade();
						break;
					case 'G': {
						int index = tag.charAt(2) - 48;
						// The character after the index digit is not read; "[G2x010020]" gives
						// winDialogueId 10 and lossDialogueId 20.
						winDialogueId = Integer.parseInt(tag.substring(4, 7));
						lossDialogueId = Integer.parseInt(tag.substring(7, 10));
						if (actionActive == 1 && dialogueId == actionTable[actionIndex][2]) {
							appointmentWinDialogueId = winDialogueId;
							appointmentLossDialogueId = lossDialogueId;
						}
						popTopState();
						actionDone = true;
						miniGameIndex = index;
						if (miniGameIndex != 4 && miniGameIndex != 2 && miniGameIndex != 3) {
							if (miniGameIndex != 1 && dialogueId != 205) {
								difficulty = 1;
							} else {
								difficulty = 0;
							}
						} else {
							// For indices 2 to 4 the difficulty comes from that miniGameDifficulties slot,
							// which is then set to 1.
							difficulty = miniGameDifficulties[miniGameIndex];
							miniGameDifficulties[miniGameIndex] = 1;
						}
						break;
					}
					case 'H': {
						int index = tag.charAt(2) - 48;
						int actor = index == 0 ? 0 : index;
						actorSprites[actor].setFlag(65536, true);
						break;
					}
					case 'M': {
						int index = tag.charAt(2) - 48;
						// Format [M<actor><xxx><yyy><mode><sequence>]. For example, "[M104012013]"
						// sends actor 1 to (40, 120). Mode 0 jumps and sets sequence 3 at once;
						// any other mode walks 2 pixels per update and sets the sequence on
						// arrival.
						int targetX = Integer.parseInt(tag.substring(3, 6));
						int targetY = Integer.parseInt(tag.substring(6, 9));
						int moveMode = tag.charAt(9) - 48;
						int sequence = Integer.parseInt(tag.substring(10, tag.length() - 1));
						int actor = index == 0 ? 0 : index;
						actorX[actor] = actorTargetX[actor];
						actorY[actor] = actorTargetY[actor];
						actorTargetX[actor] = targetX;
						actorTargetY[actor] = targetY;
						switch (moveMode) {
							case 0:
								actorX[actor] = actorTargetX[actor];
								actorY[actor] = actorTargetY[actor];
								actorSprites[actor].setPosition(actorX[actor], actorY[actor]);
								actorSprites[actor].setSequence(sequence);
								break;
							default:
								actorSprites[actor].setFlag(1, false);
								actorMoveStep[actor] = 2;
								arrivalSequence[actor] = sequence;
								break;
						}
						break;
					}
					case 'N':
						if (skipRequested) {
							break;
						}
						advanceDialogue = true;
						break;
					case 'P': {
						if (skipRequested) {
							break;
						}
						char target = tag.charAt(2);
						if (target == 'C') {
							resetTransition();
							break;
						}
						if (target == 'V') {
							backPresses = dialogueCharacter;
						} else {
							backPresses = target - 48;
							if (backPresses == 0) {
								backPresses = choice;
							}
						}
						leftAligned = tag.charAt(3) == '>';
						startTransition();
						break;
					}
					case 'Q': {
						int firstColon = tag.indexOf(":");
						String prompt = tag.substring(2, firstColon);
						int answerStart = firstColon + 1;
						int secondColon = tag.indexOf(":", answerStart);
						String firstAnswer = tag.substring(answerStart, secondColon);
						String secondAnswer = tag.substring(secondColon + 1, tag.length() - 1);
						choiceLabels = new String[2];
						choiceLabels[0] = firstAnswer;
						choiceLabels[1] = secondAnswer;
						choiceMode = true;
						cursorPositions[currentIndex] = 0;
						titleText = null;
						// The rest of the line after a question tag is dropped; its two answers
						// become the menu labels.
						return prompt;
					}
					case 'e':
						blockedInput = false;
						autoPlay = true;
						break;
					case 'f':
						fadeToBlack = true;
						fadeActive = true;
						resetFade();
						break;
					case 'h': {
						int index = tag.charAt(2) - 48;
						int actor = index == 0 ? 0 : index;
						actorSprites[actor].setFlag(65536, false);
						break;
					}
					case 'l': {
						int level = tag.charAt(2) - 48;
						if (level != levelIndex) {
							if (levelIndex != level) {
								targetLevel = level;
								levelLoaded = false;
								levelEventChecked = false;
							}
							arrivalDialogueIds[level] = dialogueId;
							busy = true;
							popTopState();
							// Leaving for another level ends the line here and records this entry
							// under that level.
							return "";
						}
						break;
					}
					case 'm':
						switch (Integer.parseInt(tag.substring(2, tag.length() - 1))) {
							case 0:
								goalsListPending = true;
								break;
							case 1:
								quitFlag = true;
								break;
							case 2:
								resetStack(71);
								break;
							default:
								break;
						}
						break;
					case 'z':
						letterSender = tag.charAt(2) - 48;
						letterText = tag.substring(3, tag.length() - 1);
						pushState(34);
						break;
					default:
						break;
				}
			} else {
				result = result + ch;
			}
		}

		return result;
	}

	private static void createSprite(int type, boolean flag) {
		// Only types 1 to 8 get a sprite. An existing sprite is kept, and other types are ignored.
		if (portraitSprites[type] != null) {
			return;
		} else {
			if (type > 0 && type < 9) {
				portraitSprites[type] = new SpriteNode(portraitSheetIds[type], flag);
				return;
			}

			return;
		}
	}

    // Places the active popup layer according to the current alignment and target.
    private static void startTransition() {
        speakerPortrait = portraitSprites[backPresses];
        // The board shrinks to 146x98 and boxX and dialogueTextX are set before the null check, so they
        // take effect even when portraitSprites[branchTarget] is empty; resetTransition restores them.
        dialogueBoxWidth = 146;
        dialogueWrapWidth = 98;
        // Left-aligned puts the popup at x 106 with flag 1 off, or at x 176 with it on for targets
        // 4 and 7; the other side mirrors this at x 70 (on) and x 0 (off). Target 0 or anything
        // above 8 leaves the position untouched.
        if(leftAligned) {
            boxX = 0;
            dialogueTextX = 4;
            if(speakerPortrait == null)
                return;
            if(backPresses == 1) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 4) {
                speakerPortrait.setPosition(176, 208);
                speakerPortrait.setFlag(1, true);
            } else
            if(backPresses == 6) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 3) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 2) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 8) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 7) {
                speakerPortrait.setPosition(176, 208);
                speakerPortrait.setFlag(1, true);
            } else
            if(backPresses == 5) {
                speakerPortrait.setPosition(106, 208);
                speakerPortrait.setFlag(1, false);
            }
        } else {
            boxX = 30;
            dialogueTextX = 74;
            if(speakerPortrait == null)
                return;
            if(backPresses == 1) {
                speakerPortrait.setPosition(70, 208);
                speakerPortrait.setFlag(1, true);
            } else
            if(backPresses == 4) {
                speakerPortrait.setPosition(0, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 6 || backPresses == 3 || backPresses == 2 || backPresses == 8) {
                speakerPortrait.setPosition(70, 208);
                speakerPortrait.setFlag(1, true);
            } else
            if(backPresses == 7) {
                speakerPortrait.setPosition(0, 208);
                speakerPortrait.setFlag(1, false);
            } else
            if(backPresses == 5) {
                speakerPortrait.setPosition(70, 208);
                speakerPortrait.setFlag(1, true);
            }
        }
    }

    /**
     * Restores the full 176x168 board and drops the popup reference without releasing it, so the
     * SpriteNode stays owned by portraitSprites.
     */
    private static void resetTransition() {
        boxX = 0;
        dialogueBoxWidth = 176;
        dialogueTextX = 4;
        dialogueWrapWidth = 168;
        speakerPortrait = null;
    }

    /**
     * With keepActive false the layer at index choice survives; with true every non-null layer is
     * released and cleared.
     */
    private static void releaseLayers(boolean keepActive) {
        for(int i = 0; i < portraitSprites.length; i++) {
            if(portraitSprites[i] != null && (keepActive || i != choice) && portraitSprites[i] != null) {
                portraitSprites[i].release();
                portraitSprites[i] = null;
            }
        }

    }

    /**
     * Event 0 ticks, 1 paints, 2 restarts the step sequence, 3 clears keys and 4 pauses. Ticks and
     * paints go to the state below (id - 1) first, and only the topmost state advances loaderStep.
     */
    private void handleDialogueLoading(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex)
                switch(loaderStep) {
                case 0: // '\0'
                    // Queues mode 2 only for actors 1 to 8 that have flag 2 and are not already
                    // pending, so repeated entries never queue the same actor twice.
                    if(hasKTag) {
                        for(int i = 0; i < 9; i++)
                            if(hasActorFlag(i, 2) && i != 0 && !isQueued(i))
                                setUnitMode(i, 2);

                    }
                    System.gc();
                    loaderStep++;
                    break;

                case 1: // '\001'
                    // Takes entries from the end of portraitLoadQueue, last queued first, and pushes state
                    // 11 for each. loaderStep stays at 1 until the queue is empty, so each return
                    // here handles the next entry.
                    if(portraitQueueLength > 0) {
                        backPresses = portraitLoadQueue[portraitQueueLength - 1];
                        portraitQueueLength--;
                        pushState(11);
                    } else {
                        loaderStep++;
                    }
                    break;

                case 2: // '\002'
                    // loaderStep advances whether or not anything was pending; state 12 is pushed
                    // only when at least one entry was moved.
                    if(actorQueueLength > 0) {
                        for(int i = 0; i < actorQueueLength; i++)
                            addUniqueItem(actorLoadQueue[i]);

                        actorQueueLength = 0;
                        confirmed = true;
                        pushState(12);
                    }
                    loaderStep++;
                    break;

                case 3: // '\003'
                    if(audioMode == 1)
                        allocateSound(16);
                    // The last step restores the board before popping, so whatever is below never
                    // sees the shrunken popup layout.
                    resetTransition();
                    boxShown = true;
                    firstLine = true;
                    popTopState();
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
            loaderStep = 0;
        else
        if(event == 3)
            clearKeys();
        else
        if(event == 4)
            pauseGame();
    }

    /**
     * An index counts as pending if it is in either queue, statRowCodes up to portraitQueueLength or actorLoadQueue up
     * to actorQueueLength.
     */
    private static boolean isQueued(int index) {
        for(int i = 0; i < portraitQueueLength; i++)
            if(portraitLoadQueue[i] == index)
                return true;

        for(int i = 0; i < actorQueueLength; i++)
            if(actorLoadQueue[i] == index)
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
                    // muteSelectClick is forced on only for the navigation call, and the previous value is
                    // restored so an outer setting survives.
                    boolean savedBusy = muteSelectClick;
                    muteSelectClick = true;
                    int result = handleMenuNavigation(optionCount, id, 0x40004, 0x200100, -1);
                    muteSelectClick = savedBusy;
                    if(result == -1) {
                        // Back from the item list leaves the state; back from the confirm prompt
                        // only returns to the list.
                        switch(purchaseMode) {
                        default:
                            break;

                        case 0: // '\0'
                            popTopState();
                            break;

                        case 1: // '\001'
                            setPurchaseMode(0);
                            break;
                        }
                        fullRedraw = true;
                        return;
                    }
                    if(result >= 0) {
                        switch(purchaseMode) {
                        default:
                            break;

                        case 0: // '\0'
                            unitToBuy = result;
                            // Bit i of purchasedMask marks item i as owned. An owned item or a price
                            // above coins only changes the footer and never reaches the confirm
                            // prompt.
                            if((purchasedMask & 1 << unitToBuy) != 0) {
                                footer = getText(0, 39);
                                break;
                            }
                            if(playerMoney < unitPrices[unitToBuy]) {
                                footer = getText(0, 41);
                                break;
                            }
                            playEffect(2, false);
                            setPurchaseMode(1);
                            break;

                        case 1: // '\001'
                            playEffect(2, false);
                            switch(result) {
                            default:
                                break;

                            case 0: // '\0'
                                // Confirming sets the ownership bit and then deducts the price;
                                // coins is a short, so the balance stays within its range only if
                                // prices do.
                                purchasedMask |= 1 << unitToBuy;
                                setMoney(playerMoney + -unitPrices[unitToBuy]);
                                setPurchaseMode(0);
                                footer = getText(0, 42);
                                break;

                            case 1: // '\001'
                                setPurchaseMode(0);
                                break;
                            }
                            break;
                        }
                        fullRedraw = true;
                    }
                }
        } else
        if(event == 4) {
            fullRedraw = true;
            pauseGame();
        } else
        if(event == 1) {
            if(id == currentIndex) {
                // The static frame, footer and balance are repainted only when fullRedraw is
                // set; the option rows below are repainted every call so the cursor highlight
                // follows input.
                if(fullRedraw) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    closeButton.setPosition(0, 0);
                    closeButton.drawClipped(graphics);
                    portraitSprites[7].setPosition(0, 80);
                    portraitSprites[7].drawClipped(graphics);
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
                    String text = new StringBuffer().append(getText(0, 43)).append(" $").append(playerMoney).toString();
                    textRenderer.drawText(graphics, text, 167, 68, 0, 8);
                    drawHudIcons(0, 2, 0);
                    fullRedraw = false;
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
                    switch(purchaseMode) {
                    default:
                        break;

                    case 0: // '\0'
                        drawIconButton(i, 7, rowY + 1);
                        if((purchasedMask & 1 << i) != 0) {
                            smallFont.drawText(graphics, unitNames[i], 32, rowY + 2, 0, 0);
                            smallFont.drawText(graphics, getText(0, 44), 32, rowY + 13, 0, 0);
                        } else {
                            textRenderer.drawText(graphics, unitNames[i], 32, rowY + 2, 0, 0);
                            textRenderer.drawText(graphics, new StringBuffer().append("$").append(unitPrices[i]).toString(), 32, rowY + 13, 0, 0);
                        }
                        break;

                    case 1: // '\001'
                        String label = yesNoLabels[i];
                        textRenderer.drawText(graphics, label, 16, rowY + 11, 0, 2);
                        break;
                    }
                    rowY += 26;
                }
            }
        } else
        if(event == 2) {
            setPurchaseMode(0);
            inShop = false;
            fullRedraw = true;
            pauseGame();
            clearKeys();
        } else
        if(event == 3) {
            // Everything except portraitSprites[choice] is released, including portraitSprites[7] and closeButton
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
        purchaseMode = kind;
        switch(purchaseMode) {
        case 0: // '\0'
            optionCount = 4;
            cursorPositions[currentIndex] = 0;
            footer = getText(0, 38);
            break;

        case 1: // '\001'
            optionCount = 2;
            // The prompt opens with the cursor on option 1, the one that returns to the list
            // without buying.
            cursorPositions[currentIndex] = 1;
            String args[] = new String[2];
            args[0] = unitNames[unitToBuy];
            args[1] = new StringBuffer().append("").append(unitPrices[unitToBuy]).toString();
            footer = formatTemplate(getText(0, 40), args);
            break;
        }
    }

    /**
     * difficulty counts ticks since entry: the first tick only increments it, the second loads the
     * sprites and pops. Event 2 sets it back to 0.
     */
    private void handlePurchaseLoading(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex) {
                if(difficulty == 1) {
                    loadPack(8, false);
                    createSprite(7, false);
                    loadPack(10, false);
                    dialogLayer = new SpriteNode(7);
                    closeButton = new SpriteNode(9);
                    closeStream();
                    popTopState();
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
            clearKeys();
        }
    }

    private void handleGoToPrompt(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex) {
                int result;
                if((result = handleMenuNavigation(choiceLabels.length, id, 0x40004, 0x200100, -1)) == -1) {
                    popTopState();
                } else
                if(result >= 0) {
                    popTopState();
                    // In the two-label variant for level 5, choice 4, the second label is the
                    // actionKindNames[14] action, so result 1 is remapped to case 2.
                    if(result == 1 && levelIndex == 5 && choice == 4 && unlockedPlaces[0] != 1)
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
                        if(levelIndex != goToTargetLevel) {
                            targetLevel = goToTargetLevel;
                            levelLoaded = false;
                            levelEventChecked = false;
                        }
                        break;

                    case 2: // '\002'
                        resetLayers();
                        addLayerEntry(15, -1, 0);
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
            goToTargetLevel = levelIndex != 0 ? 0 : 5;
            titleText = getText(0, 47);
            String text = getText(0, 48);
            // Level 5 with choice 4 shows three labels when flags[0] is 1 and otherwise drops the
            // target-level label. Every other place shows two labels.
            if(levelIndex == 5 && choice == 4)
            {
                if(unlockedPlaces[0] == 1)
                {
                    String[] strings;
                    choiceLabels = strings = new String[3];
                    strings[0] = new StringBuffer().append(text).append(" ").append(getText(0, 49)).toString();
                    strings[1] = new StringBuffer().append(text).append(" ").append(getMessage(goToTargetLevel)).toString();
                    strings[2] = new StringBuffer().append(text).append(" ").append(actionKindNames[14]).toString();
                } else
                {
                    String[] strings;
                    choiceLabels = strings = new String[2];
                    strings[0] = new StringBuffer().append(text).append(" ").append(getText(0, 49)).toString();
                    strings[1] = new StringBuffer().append(text).append(" ").append(actionKindNames[14]).toString();
                }
            } else
            {
                String[] strings;
                choiceLabels = strings = new String[2];
                strings[0] = new StringBuffer().append(text).append(" ").append(getText(0, 49)).toString();
                strings[1] = new StringBuffer().append(text).append(" ").append(getMessage(goToTargetLevel)).toString();
            }
            pauseGame();
            clearKeys();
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
                // muteSelectClick is raised only while the state directly below is 1, and it is cleared
                // again right after navigation.
                if(menuStack[currentIndex - 1] == 1)
                    muteSelectClick = true;
                int result = handleMenuNavigation(choiceLabels.length, id, 0x40004, 0x200100, -1);
                if(menuStack[currentIndex - 1] == 1)
                    muteSelectClick = false;
                if(result == -1) {
                    popTopState();
                    // Checked after popTopState, so this reads the stack slot at the index current
                    // after the pop.
                    if(menuStack[currentIndex] == 1)
                        menuSoundPending = true;
                } else
                if(result == 0) {
                    // On confirm, confirmQuitGame sets gameOver and unwinds menus unless an exit is
                    // also pending. An exit request stops the run loop, and a close request resets
                    // the stack to 40.
                    if(confirmQuitGame) {
                        gameOver = true;
                        if(!confirmExitApp)
                            returnToMainMenu();
                    }
                    if(confirmExitApp) {
                        skipPaint = true;
                        running = false;
                    } else
                    if(confirmNewGame)
                        resetStack(40);
                } else
                if(result == 1) {
                    popTopState();
                    if(menuStack[currentIndex] == 1)
                        menuSoundPending = true;
                }
            }
        } else
        if(event == 4)
            fullRedraw = true;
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
            // The title comes from string 14 when confirmNewGame is set, 45 when confirmExitApp is
            // set, otherwise 46; confirmNewGame wins if both are set.
            nameText = getText(0, confirmNewGame ? 14 : confirmExitApp ? 45 : 46);
            // The cursor starts on option 1, the choice that pops back without acting.
            cursorPositions[id] = 1;
            fullRedraw = true;
            titleText = nameText;
            choiceLabels = yesNoLabels;
        } else
        if(event == 3) {
            titleText = null;
            choiceLabels = null;
            nameText = null;
            // All three request flags are cleared on exit, so a later entry starts with none
            // pending.
            confirmQuitGame = false;
            confirmNewGame = false;
            confirmExitApp = false;
        }
    }

    private void handleWardrobe(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex)
                if(!wardrobeLoaded) {
                    pushState(61);
                } else {
                    int result;
                    if((result = handleMenuNavigation(choiceIds.length, id, 0x40004, 0x200100, -1)) == -1) {
                        if(wardrobeHero != null) {
                            wardrobeHero.release();
                            wardrobeHero = null;
                        }
                        // Backing out drops the icon pixel arrays along with wardrobeHero before
                        // collecting. drawIcon must not run again until heights is rebuilt.
                        iconPixels = null;
                        System.gc();
                        replaceState(9);
                    } else
                    if(result >= 0) {
                        // choiceValues holds 1 and 2, so currentSlot becomes 1 or 2, not the row
                        // index.
                        currentSlot = choiceIds[result];
                        replaceState(60);
                    } else {
                        if(scrollUp || scrollDown)
                            fullRedraw = true;
                        wardrobeHero.update();
                    }
                }
        } else
        if(event == 1) {
            if(fullRedraw) {
                drawScreenHeader(getText(0, 25), false);
                graphics.setColor(0x854ad);
                graphics.fillRect(36, 34, 140, 98);
                // Rows sit 42 pixels apart, at 47 and 89 for the two entries.
                int rowY = 47;
                for(int i = 0; i < choiceIds.length; i++) {
                    byte kind = choiceIds[i];
                    if(i == cursorPositions[id]) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, rowY, 33, 27);
                        graphics.setColor(0xf1601a);
                        graphics.fillRect(36, rowY, 140, 27);
                    }
                    String text = getText(0, kind == 1 ? 72 : 73);
                    textRenderer.drawText(graphics, text, 42, rowY + 4, 0, 0);
                    // choice is used 1-based here, and kind (1 or 2) picks the column of
                    // equippedItems.
                    String itemName = shopItemNames[equippedItems[choice - 1][kind]];
                    textRenderer.drawText(graphics, itemName, 42, rowY + 13, 0, 0);
                    drawIcon(3, rowY, equippedItems[choice - 1][kind]);
                    rowY += 42;
                }
                drawHudIcons(0, 2, 0);
                fullRedraw = false;
            }
            // The bottom strip and the two wardrobeHero frames, sequence 7 at x 72 and sequence 5 at
            // x 137, are repainted every call, and the sequence is changed before each draw.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0x1f83ff);
            graphics.fillRect(36, 133, 140, 61);
            wardrobeHero.sequence = 7;
            wardrobeHero.setPosition(72, 188);
            wardrobeHero.drawClipped(graphics);
            wardrobeHero.sequence = 5;
            wardrobeHero.setPosition(137, 188);
            wardrobeHero.drawClipped(graphics);
        } else
        if(event == 2) {
            pauseGame();
            fullRedraw = true;
            cursorPositions[id] = 0;
            // Entry always rebuilds the two fixed entries and clears wardrobeLoaded.
            choiceIds = (new byte[] {
                1, 2
            });
            wardrobeLoaded = false;
        } else
        if(event == 3) {
            resumeGame();
            choiceIds = null;
        } else
        if(event == 4) {
            pauseGame();
            fullRedraw = true;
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
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawPixels(iconPixels[index], true, 0, iconWidths[index], x + 13 - (iconWidths[index] >> 1), y + 13 - (iconHeights[index] >> 1), iconWidths[index], iconHeights[index], 0, 4444);
    }

// step 0: update, 1: draw, 2: enter, 3: leave
private void handleItemList(int step, int screen) {
    if (step == 0) {
        // The screen below is updated first so it keeps running. Input is read only while this
        // screen is on top.
        dispatchState(screen - 1, 0);
        if (screen == currentIndex) {
            int index;
            if ((index = handleMenuNavigation(choiceIds.length, screen, 262148, 2097408, 4)) == -1) {
                replaceState(59);
                return;
            }
            if (index >= 0) {
                // choice is 1-based, so its row is choice - 1.
                equippedItems[choice - 1][currentSlot] = choiceIds[index];
                replaceState(59);
                return;
            }
        }
    } else if (step == 1) {
        drawScreenHeader(getText(0, 25), true);
        int rowY = 47;
        // Up to four rows are visible, 35 px apart starting at y 47.
        int end = Math.min(scrollOffset + 4, choiceIds.length);
        for (int idx = scrollOffset; idx < end; idx++) {
            if (idx == cursorPositions[screen]) {
                graphics.setColor(16777215);
                graphics.fillRect(0, rowY, 33, 27);
                graphics.setColor(15818778);
                graphics.fillRect(36, rowY, 140, 27);
            }
            String label = shopItemNames[choiceIds[idx]];
            textRenderer.drawText(graphics, label, 49, rowY + 12, 0, 2);
            drawIcon(3, rowY, choiceIds[idx]);
            rowY += 35;
        }
        drawHudIcons(0, 2, 0);
        if (scrollOffset > 0) {
            sharedArrowSprite.setSequence(5);
            sharedArrowSprite.setPosition(106, 36);
            // The flag is set only for this draw and cleared after, so the shared arrow sprite is
            // left unchanged.
            sharedArrowSprite.setFlag(4, true);
            sharedArrowSprite.drawClipped(graphics);
            sharedArrowSprite.setFlag(4, false);
        }
        if (end < choiceIds.length) {
            sharedArrowSprite.setSequence(5);
            sharedArrowSprite.setPosition(106, 195);
            sharedArrowSprite.setFlag(7, true);
            sharedArrowSprite.drawClipped(graphics);
            sharedArrowSprite.setFlag(7, false);
            return;
        }
    } else {
        if (step == 2) {
            pauseGame();
            int count = 0;
            // Two passes are needed: the first counts the owned items for this slot so the array
            // is sized exactly, and the second fills it in the same order.
            for (int i = 0; i < 32; i++) {
                if (currentSlot == partSlots[i] && (ownedClothesMask & 1 << i) != 0) {
                    count++;
                }
            }
            choiceIds = new byte[count];
            int pos = 0;
            for (int k = 0; k < 32; k++) {
                if (partSlots[k] == currentSlot && (ownedClothesMask & 1 << k) != 0) {
                    choiceIds[pos++] = (byte) k;
                }
            }
            // The cursor starts on the item equipped in this slot. If none matches, the cursor
            // keeps its previous value.
            for (int k = 0; k < choiceIds.length; k++) {
                if (choiceIds[k] == equippedItems[choice - 1][currentSlot]) {
                    cursorPositions[screen] = k;
                    break;
                }
            }
            scrollOffset = 0;
            return;
        }
        if (step == 3) {
            resumeGame();
            choiceIds = null;
            return;
        }
        if (step == 4) {
            pauseGame();
        }
    }
}

private void handleWardrobeLoading(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        // Steps 0 and 1 run on the first two ticks after enter resets loaderStep to 0.
        if (loaderStep == 0) {
            if (wardrobeHero != null) {
                wardrobeHero.release();
                wardrobeHero = null;
            }
            releaseUnit(0);
            rebuildHeroSprite = true;
            System.gc();
        } else if (loaderStep == 1) {
            wardrobeHero = buildSprite(choice, true, true);
        } else if (loaderStep == 2) {
            // Frames are reloaded only when heights was null. The shop's leave step nulls heights,
            // so returning from the shop forces a reload.
            if (iconPixels == null) {
                initSpriteArrays();
                reloadItemIcons = true;
            } else {
                reloadItemIcons = false;
            }
        } else if (loaderStep >= 3 && loaderStep - 3 < 32) {
            // The loaderStep field is the step counter here. Step 0 frees the menu and unit, step 1
            // builds the sprite, step 2 decides whether the map must load, steps 3 to 34 load
            // frames 0 to 31, and step 35 finishes. For example, loaderStep 10 loads frame 7.
            if (reloadItemIcons) {
                loadSpriteFrame(loaderStep - 3);
            }
        } else if (loaderStep - 3 == 32) {
            closeStream();
            wardrobeLoaded = true;
            popTopState();
        }
        loaderStep++;
        return;
    }
    if (step == 1) {
        // 35 matches the finishing step, so the bar is full exactly when popTopState runs.
        drawProgress(loaderStep, 35);
        return;
    }
    if (step == 2) {
        pauseGame();
        loadTitleText();
        loaderStep = 0;
        return;
    }
    if (step == 3) {
        resumeGame();
        clearTitleText();
        clearKeys();
    }
}

private void handleShopPurchase(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (screen == currentIndex) {
            // Input is handled only once clothesShopLoaded is set. Until then every update pushes state
            // 63 instead.
            if (!clothesShopLoaded) {
                pushState(63);
                return;
            }
            switch (shopMode) {
                case 0: {
                    int ok = 1;
                    // ok stays 1 only if every listed item is already owned, and an empty list
                    // also counts. Unlocks are then reapplied on every update.
                    for (int i = 0; i < choiceIds.length; i++) {
                        if ((ownedClothesMask & 1 << choiceIds[i]) == 0) {
                            ok = 0;
                            break;
                        }
                    }
                    if (ok != 0) {
                        applyUnlockedUnits();
                    }
                    // muteSelectClick is forced true only for this navigation call and restored right after,
                    // so other code sees its previous value.
                    boolean savedBusy = muteSelectClick;
                    muteSelectClick = true;
                    int index = handleMenuNavigation(choiceIds.length, screen, 262148, 2097408, 4);
                    muteSelectClick = savedBusy;
                    if (index == -1) {
                        replaceState(37);
                        return;
                    }
                    if (index >= 0) {
                        itemToBuy = choiceIds[index];
                        // Only unowned items can be bought. Selecting an owned one does nothing.
                        if ((ownedClothesMask & 1 << itemToBuy) == 0) {
                            playEffect(2, false);
                            // money and itemPrices are shorts. Buying needs money at least equal
                            // to the price, and the deduction below cannot go negative.
                            if (playerMoney >= itemPrices[itemToBuy]) {
                                shopMode = 1;
                                // The confirm menu opens with the cursor on option 1, the decline
                                // label, so a blind confirm does not buy.
                                cursorPositions[screen] = 1;
                                String[] texts;
                                (texts = new String[1])[0] = shopItemNames[itemToBuy];
                                titleText = formatTemplate(getText(0, 74), texts);
                                choiceLabels = new String[2];
                                texts[0] = new StringBuffer().append("").append(itemPrices[itemToBuy]).toString();
                                choiceLabels[0] = formatTemplate(getText(0, 75), texts);
                                choiceLabels[1] = getText(0, 76);
                                break;
                            }
                            dialogWidth = 100;
                            dialogHeight = 50;
                            // The dialog is centred on (88, 104). With 100 by 50 that gives x 38
                            // and y 79.
                            dialogX = 88 - (dialogWidth >> 1);
                            dialogY = 104 - (dialogHeight >> 1);
                            dialogText = getText(0, 50);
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
                            // equipped into its slot partSlots[item] and before unlocks are
                            // applied.
                            ownedClothesMask |= 1 << itemToBuy;
                            setMoney(playerMoney + -itemPrices[itemToBuy]);
                            playEffect(15, true);
                            equippedItems[choice - 1][partSlots[itemToBuy]] = (byte) itemToBuy;
                            applyUnlockedUnits();
                            doneValue = 1;
                            done = doneValue;
                            break;
                        default:
                            break;
                    }
                    if (done != 0) {
                        shopMode = 0;
                        // Back in the list, the cursor returns to the item just bought or
                        // declined.
                        for (int k = 0; k < choiceIds.length; k++) {
                            if (choiceIds[k] == itemToBuy) {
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
            // goalsListPending is consumed here, so state 32 is pushed once per request.
            if (goalsListPending) {
                pushState(32);
                goalsListPending = false;
                return;
            }
        }
    } else if (step == 1) {
        if (shopMode == 0) {
            drawScreenHeader(getText(0, 26), false);
            graphics.setColor(2065407);
            graphics.fillRect(36, 34, 140, 12);
            String header = new StringBuffer().append(getText(0, 43)).append(" $").append(playerMoney).toString();
            textRenderer.drawText(graphics, header, 106, 36, 0, 1);
            graphics.setColor(545965);
            graphics.fillRect(36, 47, 140, 147);
            int end = Math.min(scrollOffset + 4, choiceIds.length);
            int rowY = 56;
            for (int idx = scrollOffset; idx < end; idx++) {
                if (idx == cursorPositions[screen]) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, rowY, 33, 27);
                    graphics.setColor(15818778);
                    graphics.fillRect(36, rowY, 140, 27);
                }
                byte id = choiceIds[idx];
                // Owned items use smallFont and show label 44 in place of a price.
                SpriteNode lb = (ownedClothesMask & 1 << id) != 0 ? smallFont : textRenderer;
                String name = shopItemNames[id];
                lb.drawText(graphics, name, 42, rowY + 4, 0, 0);
                String price = (ownedClothesMask & 1 << id) != 0 ? getText(0, 44)
                        : new StringBuffer().append("$").append(itemPrices[id]).toString();
                lb.drawText(graphics, price, 42, rowY + 15, 0, 0);
                drawIcon(3, rowY, id);
                rowY += 32;
            }
            GameCanvas target;
            int first;
            int second;
            // The second HUD icon is hidden (-1) while the highlighted item is already owned.
            if ((ownedClothesMask & 1 << choiceIds[cursorPositions[screen]]) == 0) {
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
                sharedArrowSprite.setSequence(5);
                sharedArrowSprite.setPosition(106, 49);
                sharedArrowSprite.setFlag(4, true);
                sharedArrowSprite.drawClipped(graphics);
                sharedArrowSprite.setFlag(4, false);
            }
            if (end < choiceIds.length) {
                sharedArrowSprite.setSequence(5);
                sharedArrowSprite.setPosition(106, 194);
                sharedArrowSprite.setFlag(7, true);
                sharedArrowSprite.drawClipped(graphics);
                sharedArrowSprite.setFlag(7, false);
                return;
            }
        } else if (shopMode == 1) {
            drawMenu();
            drawHudIcons(0, 2, 0);
            return;
        }
    } else {
        int next;
        if (step != 2) {
            if (step == 3) {
                resumeGame();
                choiceIds = null;
                titleText = null;
                choiceLabels = null;
                iconPixels = (short[][]) null;
                boolean allDone = true;
                if (sectionGoals != null) {
                    for (int i = 0; i < sectionGoals[currentSection].length; i++) {
                        // allDone becomes false if the current action still has an unfinished type
                        // 4 entry. In that case unit 0 is kept.
                        if (!goalsDone[i] && sectionGoals[currentSection][i][0] == 4) {
                            allDone = goalsDone[i];
                            break;
                        }
                    }
                }
                if (allDone) {
                    releaseUnit(0);
                }
                rebuildHeroSprite = true;
                return;
            }
            if (step != 4) {
                return;
            }
            pauseGame();
            if (shopMode != 1) {
                return;
            }
            // Confirm mode is dropped for a single redraw of the list, with the cursor on the
            // pending item. The cursor is then restored, and next = 1 puts confirm mode back.
            shopMode = 0;
            int savedCursor = cursorPositions[screen];
            for (int k = 0; k < choiceIds.length; k++) {
                if (choiceIds[k] == itemToBuy) {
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
                // it has it. Only items with a nonzero partSlots entry appear.
                if ((hasActorFlag(choice, 16) ? 0 : 1) == (i >= 0 && i <= 12 ? 1 : 0) && partSlots[i] != 0) {
                    count++;
                }
            }
            choiceIds = new byte[count];
            int pos = 0;
            for (int k = 0; k < 32; k++) {
                if ((hasActorFlag(choice, 16) ? 0 : 1) == (k >= 0 && k <= 12 ? 1 : 0) && partSlots[k] != 0) {
                    choiceIds[pos++] = (byte) k;
                }
            }
            clothesShopLoaded = false;
            next = 0;
        }
        shopMode = next;
    }
}

/**
 * Marks every unfinished type 4 entry of the current action as done. It does nothing when sectionGoals
 * is null.
 */
private static void applyUnlockedUnits() {
    if (sectionGoals != null) {
        for (int index = 0; index < sectionGoals[currentSection].length; index++) {
            if (!goalsDone[index] && sectionGoals[currentSection][index][0] == 4) {
                markDone(index);
            }
        }
    }
}

private void handleClothesShopLoading(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (loaderStep == 2) {
            if (iconPixels == null) {
                initSpriteArrays();
            }
            if (audioMode == 1) {
                allocateSound(15);
            }
        } else if (loaderStep >= 3 && loaderStep - 3 < 32) {
            // Unlike the loading screen, frames always load here, whether or not heights was just
            // created.
            loadSpriteFrame(loaderStep - 3);
        } else if (loaderStep - 3 == 32) {
            closeStream();
            // The shop clears clothesShopLoaded on enter and keeps pushing state 63 until it is true
            // again.
            clothesShopLoaded = true;
            popTopState();
        }
        loaderStep++;
        return;
    }
    if (step == 1) {
        // Offset by 6 so the bar's total is 41. At the finishing step loaderStep is 35, and 35 + 6
        // = 41 fills the bar.
        drawProgress(loaderStep + 6, 41);
        return;
    }
    if (step == 2) {
        pauseGame();
        loadTitleText();
        loaderStep = 0;
        return;
    }
    if (step == 3) {
        resumeGame();
        clearTitleText();
        clearKeys();
        keepLoadingTitle = false;
        nextHintText();
    }
}

private void handleMenuLoading(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (loaderStep == 1) {
            loadPack(8, true);
        } else if (loaderStep >= 2 && loaderStep <= 10) {
            createSprite(loaderStep - 2, true);
        } else if (loaderStep == 11) {
            if (changed || gameOver) {
                saveOptions();
            }
            if (gameOver) {
                saveGame();
            }
            // pushMenu(-1) followed immediately by popMenu runs only when comboProgress is 0.
            if (menuPage == 0) {
                pushMenu(-1);
                popMenu();
            }
            loadPack(10, false);
            mainMenuBanner = new SpriteNode(8, true);
        } else if (loaderStep == 12) {
            closeButton = new SpriteNode(9, true);
        } else if (loaderStep == 13) {
            arrowSprite = new SpriteNode(11, true);
            closeStream();
        } else if (loaderStep == 14) {
            if (audioMode == 1) {
                // All players except 0 and 2, the entries of menuSoundIds, are released before
                // those two are preloaded.
                for (int i = 0; i < 20; i++) {
                    if (i != 2 && i != 0) {
                        releaseSound(i);
                    }
                }
                preloadSounds(menuSoundIds);
            }
            popTopState();
        }
        loaderStep++;
        return;
    }
    if (step == 1) {
        drawProgress(loaderStep, 14);
        return;
    }
    if (step == 2) {
        loadTitleText();
        loaderStep = 0;
        return;
    }
    if (step == 3) {
        clearTitleText();
        clearKeys();
        mainMenuLoaded = true;
        menuSoundPending = true;
    }
}

private void handleSleep(int step, int screen) {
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
                        setCurrentTime(wakeUpMinute);
                        finishAction();
                        break;
                    }
                    if (scriptStep == 2) {
                        // When layerEntryCount is 0 or 1, the sprite reload is skipped by jumping to 12,
                        // which becomes 13 after this tick's increment. layerEntryCount is cleared either
                        // way.
                        int skip = levelTimePeriod != 0 && levelTimePeriod != 1 ? 0 : 1;
                        levelTimePeriod = 0;
                        if (skip != 0) {
                            scriptStep = 12;
                            break;
                        }
                        for (int i = 0; i < sequenceOverrideCount; i++) {
                            levelObjects[sequenceOverrideSlots[i]].release();
                        }
                        for (int i = 0; i < paletteOverrideCount; i++) {
                            levelObjects[paletteOverrideSlots[i]].release();
                        }
                        loadPack(levelObjectPacks[targetLevel], true);
                        break;
                    }
                    // Friends load on steps 3 to 7 and enemies on steps 8 to 12, one sprite per
                    // tick, so each side has five slots before step 13 closes the resource and
                    // starts the fade-out.
                    if (scriptStep >= 3 && scriptStep < 3 + sequenceOverrideCount) {
                        int slot = scriptStep - 3;
                        byte id = sequenceOverrideSlots[slot];
                        SpriteNode lb;
                        (lb = levelObjects[id]).font = new SpriteSheet();
                        lb.font.loadSheet(sequenceOverrideSheets[slot], (short[][]) null);
                        lb.font.currentPalette = sequenceOverrideBasePalettes[slot];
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
                    if (scriptStep >= 8 && scriptStep < 8 + paletteOverrideCount) {
                        // Same as scriptStep - 8, so step 8 loads enemy slot 0.
                        int slot = scriptStep - 3 - 5;
                        byte id = paletteOverrideSlots[slot];
                        SpriteNode lb;
                        (lb = levelObjects[id]).font = new SpriteSheet();
                        lb.font.loadSheet(paletteOverrideSheets[slot], (short[][]) null);
                        lb.font.currentPalette = paletteOverrideBasePalettes[slot];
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
                        closeStream();
                        startScript(3);
                    }
                    break;
                case 3:
                    // The screen pops only after the fade-out started by startScript(3) has
                    // finished.
                    if (!fadeActive) {
                        popTopState();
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
            clearKeys();
            startScript(0);
            int index = -1;
            // The index is -1 unless actionKind is 14. In that case it is 2 when choice is 3 and
            // 1 otherwise.
            if (actionKind == 14) {
                index = choice == 3 ? 2 : 1;
            }
            startAction(index, actionHeroSequences[actionKind]);
            stopAudio();
            playEffect(10, true);
            return;
        }
        if (step == 3) {
            resumeGame();
            fadeActive = false;
            messageText = "";
            gamePaused = false;
            lateNoticeShown = false;
            fastMode = false;
            sleepCount++;
            initUnitLevels();
            // The skill table is replaced with a fresh 9 by 6 array before saveGame runs.
            skillLevels = new byte[9][6];
            saveGame();
            saveNoticeFrames = 40;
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
    fadeToBlack = fadeIn;
    fadeActive = true;
    resetFade();
}

private void handleLetterLoading(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        // All the work happens on step 1. Step 0 only runs after enter resets loaderStep.
        if (loaderStep == 1) {
            stopAudio();
            loadPack(8, false);
            createSprite(letterSender, false);
            closeStream();
            popTopState();
        }
        loaderStep++;
        return;
    }
    if (step == 1) {
        drawProgressBar();
        return;
    }
    if (step == 2) {
        loaderStep = 0;
        return;
    }
    if (step == 3) {
        letterPortraitLoaded = true;
        clearKeys();
    }
}

    private void handleMoreGames(int phase, int id) {
        if (phase == 0) {
            if (menuActive) {
                if ((keysPressed & 0x100040) != 0) {
                    selection++;
                } else if ((keysPressed & 0x80010) != 0) {
                    selection--;
                } else if ((keysPressed & 0x408020) != 0) {
                    if (optionEnabled[selection]) {
                        gameUrlChosen = true;
                    }
                } else if ((keysPressed & 0x4000) != 0) {
                    menuSoundPending = true;
                    popTopState();
                    return;
                }
                // Four choices wrap around: 0..2 show an entry of optionBoxes, which has only
                // three entries, and 3 shows the separate layout drawn from menuSprite.
                if (selection < 0) {
                    selection = 3;
                } else if (selection > 3) {
                    selection = 0;
                }
                if (lastSelection != selection) {
                    lastSelection = selection;
                }
                animTick++;
                // Gives a triangle wave over 8 ticks: offsets 0,1,2,3,4,3,2,1. The arrows use it
                // to bob outward and back.
                if ((animTick & 7) < 4) {
                    arrowOffset = animTick & 3;
                } else {
                    arrowOffset = 4 - (animTick & 3);
                }
            } else if (id == currentIndex) {
                pushState(76);
            }
        } else {
            if (phase == 1) {
                drawGradientBackground();

                if (optionBoxes != null) {
                    // Keeps selection 3 away from optionBoxes, which has only indices 0..2.
                    if (selection == 3) {
                        menuSprite.setPosition(88, 20);
                        textRenderer.drawTextAligned(graphics, getText(0, 3), 88, 94, 1);
                        textRenderer.drawTextAligned(graphics, getText(0, 4), 88, 104, 1);
                        textRenderer.drawTextAligned(graphics, getText(0, 5), 88, 114, 1);
                        textRenderer.drawTextAligned(graphics, getText(0, 6), 88, 124, 1);
                        menuSprite.drawClipped(graphics);
                    } else {
                        optionBoxes[selection].setPosition(88, 104);
                        optionBoxes[selection].drawClipped(graphics);
                        textRenderer.drawWrapped(graphics, getText(0, 11 + selection), 88, 195, 136, 24, 12, 3);
                    }
                }
              
                if (optionEnabled[selection]) {
                    // Flashes the highlight box for 4 ticks out of every 8. The box is 60 pixels
                    // wide and centred on x = 88.
                    if ((animTick & 7) < 4) {
                        graphics.setColor(16715792);
                        if (selection < 3) {
                            graphics.fillRect(58, 89, 60, 29);
                            textRenderer.drawWrapped(graphics, getText(0, 7), 88, 104, 60, 29, 12, 3);
                        } else {
                            graphics.fillRect(58, 129, 60, 29);
                            textRenderer.drawWrapped(graphics, getText(0, 8), 88, 144, 60, 29, 12, 3);
                        }
                    }
                    drawIconPair(0, 2);
                } else {
                    drawIconPair(0, -1);
                }
                arrowSprite.setSequence(1);
                arrowSprite.setPosition(4 - arrowOffset, 89);
                arrowSprite.drawClipped(graphics);
                arrowSprite.setSequence(2);
                arrowSprite.setPosition(172 + arrowOffset, 89);
                arrowSprite.drawClipped(graphics);
            } else {
                if (phase == 2) {
                    selection = 0;
                    lastSelection = 0;
                    menuActive = false;
                    clearKeys();
                    stopAudio();
                    return;
                }
                if (phase == 3) {
                    int i = 0;
                    while (true) {
                        if (i >= 3) {
                            break;
                        }
                        // Each box is released before its reference is cleared. Leaving assumes
                        // optionBoxes was allocated by the loading steps.
                        if (optionBoxes[i]!=null) {
                            optionBoxes[i].release();
                            optionBoxes[i] = null;
                        }
                        i++;
                    }
                    optionBoxes = null;
                    if (menuSprite != null) {
                        menuSprite.release();
                        menuSprite = null;
                    }
                    closeStream();
                }
            }
        }
    }

    private void drawGradientBackground() {
        int y = 0;
        for (int i = 0; i < 208; i++) {
            if (i > 104) {
                y = 208 - i;
            } else {
                y = i;
            }
            // y rises from 0 to 104 and falls back to 0, so the shade peaks at row 104. For row 52
            // it is 52 * 255 / 104 = 127. A value of 255 or less only sets the blue channel of
            // setColor's 0xRRGGBB.
            int shade = (y * 255) / 104 ;
            graphics.setColor(shade);
            graphics.drawLine(0, i, 176, i);
        }
    }

    // Loads resources one step per update; loaderStep holds the current step.
    private void handleMoreGamesLoading(int phase, int id) {
        int i;
        if (phase == 0) {
            // Updates the screen underneath first, so it keeps running behind the loader.
            dispatchState(id - 1, 0);
            if (loaderStep == 1) {
                saveOptions();
                loadPack(1, false);
                menuSprite = new SpriteNode(0, true);
                closeStream();
            } else if (loaderStep == 2) {
                loadPack(20, true);
                optionBoxes = new SpriteNode[3];
                optionBoxes[0] = new SpriteNode(optionBoxSpriteIds[0], false);
                optionBoxes[1] = new SpriteNode(optionBoxSpriteIds[1], false);
                optionBoxes[2] = new SpriteNode(optionBoxSpriteIds[2], false);
                closeStream();
            } else if (loaderStep == 3) {
                appProperties = new String[4];
                optionEnabled = new boolean[4];
                for (i = 0; i < 4; i++) {
                    try {
                        appProperties[i] = ((MIDlet) GloftOC.midlet).getAppProperty(getText(0, 114 + i));
                    } catch (Exception e) {
                    }
                    // An option counts as enabled only when its application property exists and is
                    // at least 7 characters long. A failed lookup leaves null and disables it.
                    if (appProperties[i] == null || appProperties[i].length() < 7) {
                        optionEnabled[i] = false;
                    } else {
                        optionEnabled[i] = true;
                    }
                }
            } else if (loaderStep == 4) {
                popTopState();
                stopAudio();
            }
            // Steps 0 to 4 run once each. Step 0 only advances the counter, and step 4 pops the
            // loader off the stack.
            loaderStep++;
        } else {
            if (phase == 1) {
                // Shows progress as the current step out of 4.
                drawProgress(loaderStep, 4);
                return;
            }
            if (phase == 2) {
                loadTitleText();
                loaderStep = 0;
                return;
            }
            if (phase != 3) {
                return;
            }
            clearTitleText();
            clearKeys();
            menuActive = true;
        }
    }

    private void handleAllGoalsDone(int phase, int id) {
        if (phase == 0) {
            // Updates the screen underneath so it keeps running behind this dialog.
            dispatchState(id - 1, 0);
            if (id == currentIndex) {
                goalsDoneHero.update();
                if ((keysPressed & 0x408020) != 0){
                    // Pops twice, closing this dialog and the screen beneath it.
                    popTopState();
                    popTopState();
                    return;
                }
            }
            return;
        }
        if (phase == 1) {
            // Resets the clip to the full 176x208 screen. clipRect only intersects, so it cannot
            // widen a clip left by earlier drawing.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.fillRect(10, 67, 156, 16);
            graphics.setColor(545965);
            graphics.fillRect(10, 83, 156, 59);
            graphics.setColor(16777215);
            graphics.fillRect(10, 66, 156, 1);
            graphics.fillRect(10, 142, 156, 1);
            graphics.fillRect(9, 66, 1, 77);
            graphics.fillRect(166, 66, 1, 77);
            graphics.setColor(0);
            // Draws a 2-pixel shadow to the right of and below the white-framed box spanning x
            // 10..166 and y 66..143.
            graphics.fillRect(167, 69, 2, 76);
            graphics.fillRect(12, 143, 156, 2);
            titleFont.drawText(graphics, getText(0, 88), 88, 75, 0, 3);
            goalsDoneHero.drawClipped(graphics);
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            drawHudIcons(-1, 2, 0);
         } else if (phase == 2) {
            pauseGame();
            goalsDoneHero = new SpriteNode();
            goalsDoneHero.font = actorSprites[0].font;
            goalsDoneHero.setSequence(27);
            goalsDoneHero.setPosition(88, 140);
            clearKeys();
         } else if (phase == 3) {
            goalsDoneHero = null;
            resumeGame();
         } else if (phase == 4) {
                pauseGame();
        }
    }

    private void handleCreditsEvent(int phase, int id) {
        if (phase == 0) {
            if (id == currentIndex) {

                // Scrolls 2 pixels per update. tickCount reaches 12 every 6 updates, which is 12
                // pixels, so one new 12-pixel text row is rendered just as one row's height has
                // scrolled in.
                textY -= 2;

                tickCount += 2;
                if (tickCount >= 12) {
                    drawScrollingText();
                    tickCount = 0;
                }
                // Ends the credits either when the scroll is complete or on the listed key,
                // replacing this screen with screen 73.
                if (textY < creditsEndY || (keysPressed & 0x4000) != 0) {
                    replaceState(73);
                    return;
                }
            }
            return;
        }
        if (phase == 1) {
            if (id == currentIndex) {
                int y = textY;
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setClip(0, 0, 176, 208);
                int wrapOffset = 6;
                graphics.clipRect(0, 6, 176, 192);
                // Java's % keeps the sign of y, hence the negation. For y = -50: wrapOffset = 50 and wrapY =
                // 154, so image rows 0..49 fill screen rows 154..203 and image rows 50..203 fill
                // screen rows 0..153.
                if (y < 0) { // background image wraps around, drawn in two pieces
                    wrapOffset = -(y % 204);
                    int wrapY = 204 - wrapOffset;
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, wrapY, 176, wrapOffset);
                    graphics.drawImage(background, 0, wrapY - 0, 20);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, wrapY - (204 - wrapOffset), 176, 204 - wrapOffset);
                    graphics.drawImage(background, 0, (wrapY - (204 - wrapOffset)) - wrapOffset, 20);
                } else {
                    graphics.drawImage(background, 0, y, 20);
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 10);
                graphics.fillRect(0, 198, 176, 10);
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                drawIconPair(1, -1);
                return;
            }
            return;
        }
        if (phase == 2) {
            message = getText(3, 9);
            for (int i = 1; i <= 8; i++) {
                // Each of the eight credit entries is followed by a "||" separator. Entry 9 comes
                // before them and entry 10 after them.
                message+=new StringBuffer().append(getText(3, i)).append("||").toString();
            }
            message+=getText(3, 10);
            scrollY = 0x0;
            textLimit = textRenderer.drawWrapped(this.graphics, message, 88, scrollY, 176, 0, 12, 0x10000);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 208);
            // Starts the text just below the visible window, whose rows run from 6 to 197 (the
            // clip set in the paint phase).
            textY = 6 + 192;
            // textLimit is used as a count of 12-pixel rows. For textLimit = 30 the credits end
            // once textY falls below -354, with the last row scrolled past the top of the window.
            creditsEndY = 6 - textLimit * 12;
            tickCount=0;
            scrollY=0;
            // Primes the back buffer with the first row before the first update scrolls anything.
            drawScrollingText();
            playEffect(0, true);
            pauseGame();
            return;
        }
        if (phase == 3) {
            message = null;
            resumeGame();
            return;
        }
        if (phase != 4) {
            return;
        }
        pauseGame();
    }

    private static void drawScrollingText() {
        // The back buffer is treated as a ring 204 rows tall holding one 12-pixel text row per
        // call. For scrollY = 20: row 240 % 204 = 36 is cleared, and remainder = -204 shifts the
        // drawing back one full wrap.
        int loc_textY = scrollY * 12 % 204;
        int remainder = -(204 * (12 * scrollY / 204));
        backBuffer.setColor(0);
        backBuffer.fillRect(0, loc_textY, 176, 12);
        if (scrollY < textLimit) {
             textRenderer.drawCenteredText(backBuffer, message, remainder, 12, scrollY);
        }
        scrollY++;
    }

    private void handleContinuePrompt(int phase, int id) {
        if (phase == 0) {
            if (id == currentIndex) {
                int retval;
                if ((retval = handleMenuNavigation(choiceLabels.length, id,
                        262148, 2097408, -1)) == 0) {
                    // Navigation result 0 resets the stack to screen 41, and result 1 unwinds the
                    // menus. Both mark the game as over.
                    loadGameSlot = 0;
                    gameOver = true;
                    resetStack(41);
                } else if (retval == 1) {
                    gameOver = true;
                    returnToMainMenu();
                }
            }
            return;
        }

        if (phase == 1) {
            if (id == currentIndex) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                drawMenu();
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                drawIconPair(-1, 2);
            }
            return;
        }
        if (phase == 2) {
            // The cursor is kept per screen id and restarts at the first choice on every entry.
            cursorPositions[id] = 0;
            titleText = getText(0, 90);
            choiceLabels = yesNoLabels;
            pauseGame();
            clearKeys();
            return;
        }
        if (phase == 3) {
            titleText = null;
            choiceLabels = null;
            resumeGame();
            return;
        }
        if (phase == 4) {
            pauseGame();
        }
    }

    private void handleSplashEvent(int phase, int id) {
        if (phase == 0) {
            dispatchState(id - 1, 0);
            if (id == currentIndex && (keysPressed & 0x400020) != 0) {
                playEffect(2, false);
                // Replaces this screen before pushing, so screen 65 sits above screen 1.
                replaceState(1);
                pushState(65);
                return;
            }
            return;
        }
        if (phase == 1) {
            if (id == currentIndex) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.setColor(1835521);
                graphics.fillRect(0, 0, 176, 104);
                graphics.setColor(16672009);
                graphics.fillRect(0, 104, 176, 104);
                splashPicture.setPosition(88, 104);
                splashPicture.drawClipped(graphics);
                // Blinks the prompt: shown for 8 ticks, hidden for 8.
                if ((frameCounter & 15) < 8) {
                    textRenderer.drawText(graphics, getText(0, 15), 88, 156, 0, 1);
                }
            }
            return;
        }
        if (phase == 2) {
            playEffect(0, true);
        } else {
            // Leaving releases the backdrop only if it is still held, so a second leave does
            // nothing.
            if (phase != 3 || splashPicture == null) {
                return;
            }
            splashPicture.release();
            splashPicture = null;
        }
    }

    private static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        // Resets to the full screen first, because clipRect intersects with the current clip. The
        // result is then the saved rectangle, limited to the screen.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(clipX, clipY, clipW, clipH);
    }

    // Claims the first free of three slots in slotMask, or returns -1.
    private static int allocateSlot() {
        for (int i = 0; i < 3; i++) {
            // Slots are bits 0..2 of slotMask, and a clear bit marks a free slot.
            if (((slotMask & 1 << i) != 0 ? 1 : 0) == 0) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        // For slot -1 (returned when no slot is free), Java shifts by 31, so only bit 31 is
        // cleared and slots 0..2 stay as they were.
        slotMask &= ~(1 << slot);
    }

    // Loads the current level one step per call; returns true once loading is complete.
    private boolean runLoadPhase()
    {
        // levelLoadPhase is the phase and levelLoadItem the item inside it. Each phase resets levelLoadItem
        // when it advances, and callers keep calling until this returns true.
        switch (levelLoadPhase)
        {
            case 0:
                {
                    levelIndex = targetLevel;
                    slotMask = 0;
                    // Choice 3 on slot 1 loads page 12 instead; getMessage swaps that slot's name
                    // under the same condition.
                    short pageKey = levelMapEntries[targetLevel];
                    if (choice == 3 && targetLevel == 1)
                    {
                        pageKey = 12;
                    }
                    loadPack(22, false);
                    tempBytes = getEntry(pageKey);
                    closeStream();
                    readPos = 0;
                    // The header is nine unsigned bytes in this order. The seventh and eighth also
                    // become actor 0's position.
                    mapCols = tempBytes[readPos++] & 0xff;
                    mapHeight = tempBytes[readPos++] & 0xff;
                    originX = tempBytes[readPos++] & 0xff;
                    originY = tempBytes[readPos++] & 0xff;
                    originY += 0;
                    actorHomeX = tempBytes[readPos++] & 0xff;
                    actorHomeY = tempBytes[readPos++] & 0xff;
                    playerStartX = tempBytes[readPos++] & 0xff;
                    playerStartY = tempBytes[readPos++] & 0xff;
                    actorHomeY += 0;
                    playerStartY += 0;
                    actorX[0] = playerStartX;
                    actorY[0] = playerStartY;
                    if (fastMode || gameStarted)
                    {
                        gameStarted = false;
                    }
                    roomWallHeight = tempBytes[readPos++] & 0xff;
                    sequenceOverrideCount = 0;
                    paletteOverrideCount = 0;
                    levelTimePeriod = getTimePeriod();
                    levelLoadPhase++;
                    levelLoadItem = 0;
                    break;
                }
            case 1:
                loadPack(0, true);
                for (int slot = 0; slot < 3; slot++)
                {
                    byte kind;
                    if ((kind = (byte) readUnsignedByte(tempBytes, readPos++)) == 0)
                    {
                        colors[slot] = readInt(tempBytes, readPos);
                        customIcons[slot] = null;
                    }
                    else
                    {
                        customIcons[slot] = new SpriteSheet();
                        customIcons[slot].loadSheet(readInt(tempBytes, readPos) & 0xff, null);
                    }
                    // Each of the three records is a kind byte plus four bytes. readPos skips the
                    // four bytes whichever branch ran, and an icon uses only their low byte.
                    readPos += 4;
                }
                closeStream();
                // Every cell starts with four empty (-1) entries for phase 3 to fill.
                cellObjects = new byte[mapHeight][mapCols][4];
                for (int row = 0; row < mapHeight; row++)
                {
                    for (int col = 0; col < mapCols; col++)
                    {
                        for (int k = 0; k < 4; k++)
                        {
                            cellObjects[row][col][k] = -1;
                        }
                    }
                }
                levelLoadPhase++;
                levelLoadItem = 0;
                break;
            case 2:
                {
                    drawBeveledBox(backBuffer, originX, originY - roomWallHeight - 2 - 6, mapHeight, mapCols);
                    int count;
                    // Phase 3 always loads one record before comparing levelLoadItem with
                    // levelObjects.length, so this count must be at least 1.
                    levelObjects = new SpriteNode[count = readUnsignedByte(tempBytes, readPos++)];
                    levelLoadSteps -= 20;
                    levelLoadSteps += count;
                    loadPack(levelObjectPacks[targetLevel], true);
                    levelLoadPhase++;
                    levelLoadItem = 0;
                    break;
                }
            case 3:
                {
                    int slot = levelLoadItem;
                    // Record layout in read order: a skip length and that many bytes, a 4-byte
                    // frame reference, x, y, two flag bytes, and a sequence. Then a flag byte
                    // (plus one byte when set), one ignored byte, span width and height, and an
                    // extra flag (plus a kind and argSizes[kind] bytes when set). Then a flag
                    // byte, a 4-byte footprint, a flag byte and two layer bytes. Reads must keep
                    // this order.
                    short skip = (short) (readUnsignedByte(tempBytes, readPos++) & 0xff);
                    readPos += skip;
                    int frameRef = readInt(tempBytes, readPos);
                    readPos += 4;
                    SpriteNode node = new SpriteNode(frameRef, false);
                    levelObjects[slot] = node;
                    int posX = readUnsignedByte(tempBytes, readPos++);
                    int posY = readUnsignedByte(tempBytes, readPos++);
                    boolean flagA = readUnsignedByte(tempBytes, readPos++) != 0;
                    boolean flagB = readUnsignedByte(tempBytes, readPos++) != 0;
                    node.setPosition(posX, posY);
                    node.setFlag(1, flagA);
                    node.setFlag(2, flagB);
                    int seq = readUnsignedByte(tempBytes, readPos++);
                    node.setSequence(0);
                    node.font.currentPalette = seq;
                    // Depth is (slot << 4) + 16, so slot 2 gives 48. findTopLayer rebuilds depth
                    // from a cell entry with the same formula, so the two must change together.
                    node.depth = (slot << 4) + 16;
                    byte flagByte = tempBytes[readPos++];
                    node.setFlag(131072, flagByte != 0);
                    if (flagByte != 0)
                    {
                        readPos++;
                    }
                    readPos++;
                    node.spanWidth = tempBytes[readPos++];
                    node.spanHeight = tempBytes[readPos++];
                    byte extraFlag = tempBytes[readPos++];
                    if (extraFlag != 0)
                    {
                        byte extraKind = tempBytes[readPos++];
                        byte[] extra = new byte[1 + argSizes[extraKind]];
                        extra[0] = extraKind;
                        for (int k = 1; k < extra.length; k++)
                        {
                            extra[k] = tempBytes[readPos++];
                        }
                        node.glyphInfo = extra;
                    }
                    node.setFlag(262144, readUnsignedByte(tempBytes, readPos++) != 0);
                    node.textBytes = new byte[4];
                    node.textBytes[0] = tempBytes[readPos++];
                    node.textBytes[1] = tempBytes[readPos++];
                    node.textBytes[2] = tempBytes[readPos++];
                    node.textBytes[3] = tempBytes[readPos++];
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
                                if (cellObjects[sy + row][sx + col][k] != -1)
                                {
                                    used++;
                                }
                            }
                            // A cell holds at most four object slots, so a fifth object covering
                            // the same cell would index past the end. Slots are appended in load
                            // order after the entries already used.
                            cellObjects[sy + row][sx + col][used] = (byte) slot;
                        }
                    }
                    node.setFlag(524288, readUnsignedByte(tempBytes, readPos++) != 0);
                    int layerA = readUnsignedByte(tempBytes, readPos++);
                    int layerB = readUnsignedByte(tempBytes, readPos++);
                    // With a time period other than 0 or 1, nonzero layer bytes replace the
                    // sequence and palette just set.
                    if (levelTimePeriod != 0 && levelTimePeriod != 1)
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
                        sequenceOverrideSheets[sequenceOverrideCount] = node.font.sheetId;
                        sequenceOverrideValues[sequenceOverrideCount] = (byte) layerA;
                        sequenceOverrideSlots[sequenceOverrideCount] = (byte) slot;
                        sequenceOverrideBasePalettes[sequenceOverrideCount] = (byte) seq;
                        sequenceOverrideCount++;
                    }
                    if (layerB != 0)
                    {
                        paletteOverrideSheets[paletteOverrideCount] = node.font.sheetId;
                        paletteOverrideValues[paletteOverrideCount] = (byte) layerB;
                        paletteOverrideSlots[paletteOverrideCount] = (byte) slot;
                        paletteOverrideBasePalettes[paletteOverrideCount] = (byte) seq;
                        paletteOverrideCount++;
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
                    levelLoadItem++;
                    if (levelLoadItem == levelObjects.length)
                    {
                        levelLoadPhase++;
                        levelLoadItem = 0;
                    }
                    break;
                }
            case 4:
                {
                    closeStream();
                    for (int slot = 0; slot < levelObjects.length; slot++)
                    {
                        SpriteNode node;
                        // Objects with flag 131072 get flag 65536 and are released. updateObjects
                        // leaves them out unless flag 524288 is also set.
                        if ((node = levelObjects[slot]).hasFlag(131072))
                        {
                            node.setFlag(65536, true);
                            node.release();
                        }
                    }
                    byte animCount;
                    // Counts pass through a byte cast, so values above 127 turn negative and the
                    // allocation throws. Animation and frame counts must stay at most 127.
                    pathWaypoints = new byte[animCount = (byte) readUnsignedByte(tempBytes, readPos++)][];
                    pathStartWaypoints = new byte[animCount][1];
                    for (int anim = 0; anim < animCount; anim++)
                    {
                        short frames = (short) (byte) readUnsignedByte(tempBytes, readPos++);
                        for (int k = 0; k < 1; k++)
                        {
                            pathStartWaypoints[anim][k] = (byte) readUnsignedByte(tempBytes, readPos++);
                        }
                        // Each frame is three bytes. An animation needs at least one frame because
                        // element 1 is touched below.
                        pathWaypoints[anim] = new byte[3 * frames];
                        for (int k = 0; k < pathWaypoints[anim].length; k++)
                        {
                            pathWaypoints[anim][k] = (byte) readUnsignedByte(tempBytes, readPos++);
                        }
                        pathWaypoints[anim][1] += 0;
                    }
                    actorDrawOrder = new int[9];
                    levelJustLoaded = true;
                    // No later phase reads level data, so the chunk is dropped here.
                    tempBytes = null;
                    for (int i = 0; i < customIcons.length; i++)
                    {
                        customIcons[i] = null;
                    }
                    delayCounter = 15000;
                    loadPack(8, false);
                    createSprite(choice, false);
                    closeStream();
                    levelLoadPhase++;
                    levelLoadItem = 0;
                    break;
                }
            case 5:
                // Slot 0 is rebuilt only when rebuildHeroSprite is set. Slots 1..8 either get an
                // allocated slot and mode 1, or mode 2 when they cannot enter this level. A failed
                // allocateSlot leaves the unit untouched.
                if (levelLoadItem == 0)
                {
                    if (rebuildHeroSprite)
                    {
                        releaseUnit(0);
                        actorSprites[levelLoadItem] = buildSprite(choice, true, false);
                        rebuildHeroSprite = false;
                    }
                }
                else if (canUnitEnter(levelLoadItem, levelIndex))
                {
                    int freeSlot;
                    if ((freeSlot = allocateSlot()) >= 0)
                    {
                        setUnitMode(levelLoadItem, 1);
                        initActor(levelLoadItem, freeSlot);
                    }
                }
                else
                {
                    setUnitMode(levelLoadItem, 2);
                }
                levelLoadItem++;
                if (levelLoadItem == 9)
                {
                    levelLoadPhase++;
                    levelLoadItem = 0;
                    levelLoadProgress = levelLoadSteps;
                }
                break;
            case 6:
                // Phase 6 never advances levelLoadPhase, so every later call returns true at once and
                // repeats these checks.
                if (actionKind != 14 && actionKind != 15 && pendingEvent == -1 && dialogueId != 205 && dialogueId != 204 && arrivalDialogueIds[targetLevel] == 0)
                {
                    startLevelMusic = true;
                }
                if (dialogueId == 205 || dialogueId == 204)
                {
                    dialogueId = -1;
                }
                return true;
        }
        return false;
    }

    private static void clearObjects ()
    {
        if (levelObjects != null)
        {
            for (int i = 0; i < levelObjects.length; i++)
            {
                if (levelObjects[i] != null)
                {
                    levelObjects[i].release();
                }
                levelObjects[i] = null;
            }
        }
        levelObjects = null;
        pathStartWaypoints = null;
        pathWaypoints = null;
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
        for (int i = 0; i < levelObjects.length; i++)
        {
            SpriteNode node;
            if ((node = levelObjects[i]) != null)
            {
                // Flag 524288 objects are always shown unclipped and flag 131072 objects are left
                // alone. The rest are hidden unless showAllObjects is set or an actor sprite overlaps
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
                    if (showAllObjects)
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
                            if (actorSprites[j] != null)
                            {
                                SpriteNode other;
                                int[] otherBounds = (other = actorSprites[j]).getBounds();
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
            int slot = actorDrawOrder[k];
            if (pairedActor[slot] != -1)
            {
                slot = pairedActor[slot];
            }
            // Actor depth sits one below the nearest object's depth, or is 1023 when findTopLayer
            // finds none and returns 1024.
            int top = findTopLayer(actorX[slot], 2 + actorY[slot]) - 1;
            actorSprites[slot].visible = true;
            actorSprites[slot].depth = top;
            // Neighbours in the Y-sorted queue are pushed one depth step apart when their depths
            // contradict their Y order.
            if (k > 0)
            {
                int prev = actorDrawOrder[k - 1];
                SpriteNode node;
                int newDepth;
                if (actorY[prev] < actorY[slot] && actorSprites[prev].depth >= actorSprites[slot].depth)
                {
                    node = actorSprites[slot];
                    newDepth = actorSprites[prev].depth + 1;
                    node.depth = newDepth;
                }
                else if (actorY[prev] > actorY[slot] && actorSprites[prev].depth <= actorSprites[slot].depth)
                {
                    node = actorSprites[slot];
                    newDepth = actorSprites[prev].depth - 1;
                    node.depth = newDepth;
                }
            }
            actorSprites[slot].link();
        }
        levelJustLoaded = false;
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
                if (actorY[actorDrawOrder[j]] > actorY[actorDrawOrder[best]])
                {
                    best = j;
                }
            }
            int tmp = actorDrawOrder[i];
            actorDrawOrder[i] = actorDrawOrder[best];
            actorDrawOrder[best] = tmp;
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
            for (int k = 0; k < cellObjects[row][col].length; k++)
            {
                if (cellObjects[row][col][k] != -1 && levelObjects[cellObjects[row][col][k]].hasFlag(262144))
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
                if ((layer = probeRow >= 0 && probeRow < mapHeight && probeCol >= 0 && probeCol < mapCols ? cellObjects[probeRow][probeCol][0] : (byte) -1) != -1)
                {
                    int depth = (layer << 4) + 16;
                    // Flag 131072 objects only count when flag 262144 is also set. Each new best
                    // is marked visible as a side effect.
                    if ((top == -1 || top > depth) && (!levelObjects[layer].hasFlag(131072) || levelObjects[layer].hasFlag(262144)))
                    {
                        top = depth;
                        levelObjects[layer].visible = true;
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
                int unitCell;
                int sRow = (unitCell = toCellIndex(actorX[slot], actorY[slot])) >> 8;
                int sCol = unitCell & 0xff;
                int probeRow = sRow;
                int probeCol = sCol;
                // Units within two cells on both axes get flag 4 and a kind 0 entry, unless flag
                // 1024 is set, which leaves flag 4 as it was. Units further away lose flag 4.
                if (Math.abs(baseCol - probeCol) <= 2 && Math.abs(curRow - probeRow) <= 2)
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
        // neighborOffsets holds (column, row) offset pairs, so its length must be even.
        for (int k = 0; k < neighborOffsets.length; k += 2)
        {
            int nCol = baseCol + neighborOffsets[k];
            int nRow;
            if ((nRow = curRow + neighborOffsets[k + 1]) >= 0 && nRow < mapHeight && nCol >= 0 && nCol < mapCols)
            {
                for (int m = 0; m < cellObjects[nRow][nCol].length; m++)
                {
                    byte layerIdx;
                    SpriteNode node;
                    byte[] glyph;
                    // Kind 3 needs countFlags() >= 2. Kinds 14 and 15 match only the object of
                    // group sleepObjectSheetIds[choice - 1] on level homeLevels[choice - 1], and kind 22
                    // only the object of group wardrobeObjectSheetIds[choice - 1]. choice - 1 is evaluated only
                    // for those kinds.
                    if ((layerIdx = cellObjects[nRow][nCol][m]) != -1 && (glyph = (node = levelObjects[layerIdx]).glyphInfo) != null && (glyph[0] != 3 || countFlags() >= 2) && (glyph[0] != 14 && glyph[0] != 15 || layerIdx == findObjectByGroup(sleepObjectSheetIds[choice - 1]) && levelIndex == homeLevels[choice - 1]) && (glyph[0] != 22 || layerIdx == findObjectByGroup(wardrobeObjectSheetIds[choice - 1])))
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
        // Every levelObjects entry must be non-null here. Returns the first match, or -1.
        for (int i = 0; i < levelObjects.length; i++)
        {
            if (levelObjects[i].font != null && levelObjects[i].font.sheetId == group)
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
        for (int i = 0; i < layerEntryCount; i++)
        {
            if (layerEntries[i][0] == kind && layerEntries[i][1] == mode && layerEntries[i][2] == arg)
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            // No bounds check, so layerEntries needs a row for every distinct entry added between
            // resetLayers calls. Each value must fit in a byte.
            layerEntries[layerEntryCount][0] = (byte) kind;
            layerEntries[layerEntryCount][1] = (byte) mode;
            layerEntries[layerEntryCount][2] = (byte) arg;
            layerEntryCount++;
        }
    }

    private static void resetLayers ()
    {
        layerEntryCount = 0;
    }

    private static String describeLayer (int index)
    {
        byte kind = layerEntries[index][0];
        String text = actionKindNames[kind];
        byte arg;
        StringBuffer buffer;
        // Only kinds 0 and 12 append a name; their arg is an actor slot indexing the nine
        // characterNames entries.
        if (kind == 0)
        {
            arg = layerEntries[index][2];
            buffer = new StringBuffer();
        }
        else
        {
            if (kind != 12)
            {
                return text;
            }
            arg = layerEntries[index][2];
            buffer = new StringBuffer();
        }
        text = buffer.append(text).append(" ").append(characterNames[arg]).toString();
        return text;
    }

    private static int pickLayerEntry ()
    {
        // Priority is kind 3 first, then kind 11 or 12, then kind 0, else entry 0. With no entries
        // it still returns 0, so callers must check cooldown.
        if (layerEntryCount > 1)
        {
            for (int i = 0; i < layerEntryCount; i++)
            {
                if (layerEntries[i][0] == 3)
                {
                    return i;
                }
            }
            for (int i = 0; i < layerEntryCount; i++)
            {
                if (layerEntries[i][0] == 11 || layerEntries[i][0] == 12)
                {
                    return i;
                }
            }
            for (int i = 0; i < layerEntryCount; i++)
            {
                if (layerEntries[i][0] == 0)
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
        String text = levelNames[index];
        if (choice == 3 && index == 1)
        {
            text = getText(0, 87);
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

    /**
     * Each top-bar field is redrawn only when needsRedraw or its own dirty flag is set; that flag
     * is then cleared and the drawn value kept. needsRedraw is cleared at the end, so it forces
     * one full pass.
     */
    private void drawPanel() {
        if (fullClip && ! choiceShown ) {
            if (needsRedraw || clockChanged) 
            {
                drawShadowText( formatClock(currentMinute), 1, 1, 0);
                lastShownMinute = currentMinute;
                clockChanged = false;
            }
            if (needsRedraw || dayChanged) 
            {
                drawShadowText(dayNames[currentDay], 40, 1, 0);
                lastShownDay = currentDay;
                dayChanged = false;
            }
            if (needsRedraw || moneyChanged) 
            {
                drawShadowText("$" + playerMoney, 175, 1, 8);
                lastShownMoney = playerMoney;
                moneyChanged = false;
            }
        }
        if (!hideScreen && menuStack[currentIndex] == 9) 
        {
            if (notificationPending) 
            {
                notificationIcon.setSequence(1);
                notificationIcon.drawClipped(graphics);
                notificationIcon.update();
                if (layerEntryCount > 0) 
                    drawIconPair(-1, 2);
            } else {
                if (layerEntryCount > 0)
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
     * shownCardKind.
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
        kind  = layerEntries[slot][0];
        index = layerEntries[slot][2];
        textRenderer.drawText(graphics, describeLayer(slot), 4, 5, 0, 0);
        // The time is skipped only for kind 0 with index 7, and also when the price is zero.
        if(kind != 0 || index != 7) 
        {
            // itemPrices holds seconds, so 125 shows as minutes 2 and seconds "05", joined by a
            // cached string.
            int minutes = actionDurations[kind] / 60;
            int seconds = actionDurations[kind] % 60;
            if (minutes > 0 || seconds > 0) 
                textRenderer.drawText(graphics, (new StringBuffer()).append(minutes).append(getText(0, 20))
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
            if((value = computeStat(loopIdx, bonusTable[kind][loopIdx], actionLevels[kind], kind)) != 0)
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
            byte delta = adjustSlot(value = computeStat(j, bonusTable[kind][j], actionLevels[kind], kind), j);
            if (value != 0) 
            {
                statIconSprite.setSequence(5 + j);
                statIconSprite.setPosition(x, 27);
                statIconSprite.drawClipped(graphics);
                x += 10;
                String   text;
                SpriteNode font   = plusFont;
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
            statIconSprite.setSequence(9);
            statIconSprite.setPosition(x, 27);
            statIconSprite.drawClipped(graphics);
            x += 10;
            String   text;
            SpriteNode font   = plusFont;
            if(gold < 0) 
                font = minusFont;
            text = (new StringBuffer()).append(gold > 0 ? "+" : "").append(gold).toString();
            font.drawText(graphics, text, x, 28, 0, 2);
            x += 28;
        }
        if(kind == 12) 
        {
            byte base = scaleByLevel(5, actionLevels[kind]);
            byte stats[] = new byte[4];
            for(int j = 0; j < 4; j++)
                stats[j] = computeStat(j, bonusTable[12][j], actionLevels[12], 12);
            // The unit index picks its two slots from linkedStatPairs. On a tie the second slot counts
            // as the weaker one.
            byte first  = linkedStatPairs[(index << 1) + 0];
            byte second = linkedStatPairs[(index << 1) + 1];
            byte weaker = playerStats[first ] + stats[first ] < playerStats[second] + stats[second]
                ? first
                : second;
            byte excess;
            // Trims the shown gain so level plus gain does not pass the weaker slot plus its stat.
            // Example: slot 10, stat 2, level 9, base 5 gives excess 2 and base 3. The trim
            // applies only when the level is above 0.
            if((excess = (byte)((charLevel[index] - playerStats[weaker]) - stats[weaker] + base)) > 0 && charLevel[index] > 0)
                base -= excess;
            {
                byte hpDelta;
                hpDelta = adjustStat(base, index);
                // The icon sequence is index - 1, so index must be at least 1.
                unitIconSprite.setSequence(index - 1);
                unitIconSprite.setPosition(x, 27);
                unitIconSprite.drawClipped(graphics);
                x += 10;
                String text;
                SpriteNode font   = plusFont;
                if(hpDelta < 0) 
                    font = minusFont;
                text = (new StringBuffer()).append(hpDelta > 0 ? "+" : "").append(hpDelta).toString();
                font.drawText(graphics, text, x, 28, 0, 2);
            }
        }
        shownCardKind = kind;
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
            byte kind  = layerEntries[slot][1];
            byte index = layerEntries[slot][2];
            SpriteNode cursor;
            int x;
            int y;
            if(kind == 1) 
            {
                SpriteNode node = levelObjects[index];
                cursor = this.targetCursor;
                x = node.posX + node.spanWidth;
                y = node.posY + node.spanHeight;
                cursor.setPosition(x, y);
            } else
            if(kind == 0) 
            {
                cursor = this.targetCursor;
                x = actorX[index] + 0;
                y = actorY[index] - 45;
                cursor.setPosition(x, y);
            }
            if(kind != -1) 
            {
                this.targetCursor.update();
                this.targetCursor.drawClipped(graphics);
            }
        }
    }

    /**
     * Order matters here. Fonts that share a sheet are created after its owner, and a sheet is
     * unloaded only after every font that caches from it has done so.
     */
    private static void initFonts() {
        SpriteNode.charTable = getEntry(1);
        textRenderer = createFont(2, 1, 7, 1, 4, null, true);
        smallFont = createFont(2, 0, 7, 1, 4, textRenderer.font, true);
        boldFont = createFont(2, 2, 7, 1, 4, textRenderer.font, false);
        minusFont = createFont(3, 1, 7, 1, 4, null, true);
        plusFont = createFont(3, 0, 7, 1, 4, minusFont.font, true);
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
     * cursorY, letterSpacing and spaceWidth live on the sheet, not the node. Fonts sharing a
     * sheet therefore share them, and the last call wins; the shared sheets here all get the same
     * values. When a sheet is passed in, the newly made SpriteSheet is dropped.
     */
    private static SpriteNode createFont(int sheetId, int paletteIndex, int cursorY, int pending, int flags, SpriteSheet sheet, boolean cache)
    {
        SpriteNode node;
        node = new SpriteNode();
        node.font = new SpriteSheet();
        if(sheet == null) node.font.loadSheet(sheetId, (short[][])null);
        else node.font = sheet;
        node.paletteIndex = paletteIndex;
        if(cache) node.font.cacheFrames(paletteIndex, 0, -1, -1);
        node.font.cursorY = cursorY;
        node.font.letterSpacing = pending;
        node.font.spaceWidth = flags;
        return node;
    }

    /**
     * Starts a new game. choice is 1-based and indexes startingStats and startingCharLevels at choice - 1. Slot
     * values are set before any level because adjustValue caps each level by its unit's slot
     * values.
     */
    private static void startNewGame()
    {
        gameStarted = true;
        for(int i = 0; i < 4; i++) 
            setValue(i, startingStats[choice - 1][i]);
        adjustValue(0, 15);
        for(int i = 1; i < 9; i++) 
        {
            // Zeroing first makes the old level 0, so adjustValue records a delta only for a
            // negative start value.
            charLevel[i] = 0;
            adjustValue(i, startingCharLevels[choice - 1][i - 1]);
            lastContactMinutes[i] = currentMinute;
        }
        lastLetterMinute = 0;
        setMoney(15);
        periodicLetterMinute = absoluteMinute(1, 12 * 60);
        lowCharLevel = false;
        serviceEndMinute = 0;
        purchasedMask = 0;
        notificationDeadline = -1;
        morningReportPending = false;
        lateNoticeShown = false;
        overnightStartMinute = 0;
        sleepCount = 0;
        for(int i = 0; i < miniGameDifficulties.length; i++) 
            miniGameDifficulties[i] = 0;
        rebuildHeroSprite = true;
        phase = 0;
        resetSchedule();
        computeCellMask();
        copyCellMatrix();
        cappedCharacter = -1;
        pendingVeteran = -1;
    }

    private static void setValue(int slot, int value)
    {
        // Clamps to 0..99, so 120 becomes 99 and -5 becomes 0.
        playerStats[slot] = (short)Math.min(Math.max(value, 0), 99);
    }

    /**
     * linkedStatPairs holds two slot indices per unit, at 2*unit and 2*unit+1. The lower-valued slot is
     * returned, or the second one on a tie.
     */
    private static int getWeakerIndex(int unit)
    {
        byte first = linkedStatPairs[(unit << 1) + 0];
        byte second = linkedStatPairs[(unit << 1) + 1];
        return playerStats[first] >= playerStats[second] ? second : first;
    }

    private static int getMaxValue(int unit)
    {
        // The cap never falls below the current level, so a level already above the weaker slot is
        // kept rather than cut.
        return Math.max(playerStats[getWeakerIndex(unit)], charLevel[unit]);
    }
    
    /**
     * Sets a unit's level, clamped to -99 below and to getMaxValue above. A drop is stored in
     * lastLevelDrops as a negative number, and a rise leaves lastLevelDrops alone. Example: level 10, cap 12,
     * request 20 gives 12, with diff 2 against delta 10.
     */
    private static void adjustValue(int unit, int value)
    {
        byte old;
        int delta = value - (old = charLevel[unit]);
        charLevel[unit] = (byte)Math.min(Math.max(value, -99), getMaxValue(unit));
        int diff;
        if((diff = charLevel[unit] - old) < 0) 
            lastLevelDrops[unit] = (byte)diff;
        // remember the unit whose increase was capped
        if(reportLevelCap && Math.abs(diff) < Math.abs(delta) && delta > 0 && charLevel[unit] < 99)
        {
            cappedCharacter = unit;
        }
    }

    private static void setMoney(int amount)
    {
        // Clamps to 0..9999, which always fits in a short.
        playerMoney = (short)Math.min(Math.max(amount, 0), 9999);
    }

    /**
     * Menu 26 counts only for the given player, while menus 51 and 52 count for any player.
     */
    private static boolean isTargetScreen(int screen)
    {
        if((menuStack[currentIndex] == 26 && talkPartnerUnit == screen) || menuStack[currentIndex] == 51 || menuStack[currentIndex] == 52)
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
        if(unlockedPlaces[i] == 0) 
            return false;
        return true;
    }

    private static int countFlags()
    {
        int count = 0;
        for(int i = 0; i < 7; i++) 
            if(unlockedPlaces[i] == 1)
            {
                count++;
            }
        return count;
    }

    /**
     * miniGameWon and changed are set even when cancelled; only the achievement mark is skipped.
     */
    private static void setPending(int index, boolean value)
    {
        miniGameWon = value;
        changed = true;
        if (!cancelled)
            achievements[index] = 1;
    }

    /**
     * Appends {type, arg, step} with no bounds check, so pendingQueue must have room for every queued
     * entry.
     */
    private static void enqueue(int type, int arg, int step) 
    {
        int[] entry;
        entry = new int[3];
        entry[0] = type;
        entry[1] = arg;
        entry[2] = step;
        pendingQueue[pendingItems] = entry;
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
            entry = pendingQueue[0];
            for(int i = 0; i < pendingItems - 1; i++) 
                pendingQueue[i] = pendingQueue[i + 1];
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
            prepareRewards(pre, post, duration);
            pendingReset = true;
        }
        return entry;
    }
    
    /**
     * Record 1 of the named store; the store is closed even when the read fails.
     */
    private static byte[] readRecord(String name)
        throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Writes data as record 1 of the named store, creating both as needed; the store is closed
     * even when the write fails.
     */
    private static void writeRecord(String name, byte data[])
        throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // The first record added to a new store gets ID 1, the ID that setRecord and
            // getRecord use afterwards.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * A save counts as present only if the store opens and record 1 gives at least one byte. Any
     * exception means no save; an opened store is closed either way.
     */
    private static boolean hasSaveRecord()
    {
        try 
        {
            byte record[] = readRecord("TheOC");
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Reads the save record in the order saveGame writes it. loadStageData and startNewGame run
     * before the rest is read, so any value not in the record keeps what startNewGame set. On a read
     * error the method returns quietly, keeping the fields read so far.
     */
    private static void loadGame()
    {
        try
        {
            byte record[] = readRecord("TheOC");
            DataInputStream stream;
            choice = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            loadStageData();
            startNewGame();
            // The clock goes through setCurrentTime rather than straight into currentMinute. The stored
            // value is whichever one saveGame chose at its step-7 check.
            setCurrentTime(stream.readInt());
            levelIndex = stream.readByte();
            // Array lengths are not stored. Each helper reads as many values as the target array
            // holds, so array sizes must equal those at save time.
            readShorts(stream, playerStats);
            playerMoney = stream.readShort();
            stream.read(charLevel);
            stream.read(actionLevels);
            readInts(stream, lastContactMinutes);
            // skillLevels is 9 by 6, stored as 54 single bytes.
            for(int i = 0; i < 9; i++)
                for(int j = 0; j < 6; j++)
                    skillLevels[i][j] = stream.readByte();

            stream.read(lastLevelDrops);
            purchasedMask = stream.readInt();
            appointmentsDoneMask = stream.readInt();
            actionActive = stream.readByte();
            actionTarget = stream.readByte();
            actionIndex = stream.readByte();
            actionStep = stream.readByte();
            meetingMinute = stream.readInt();
            reminderMinute = stream.readInt();
            lastEnd = stream.readInt();
            currentSection = stream.readByte();
            setSection(currentSection);
            readBooleans(stream, goalsDone);
            sectionEndTriggered = stream.readBoolean();
            allSectionsDone = stream.readBoolean();
            periodicLetterMinute = stream.readInt();
            notificationPending = stream.readBoolean();
            stream.read(unlockedPlaces);
            lowCharLevel = stream.readBoolean();
            notificationDeadline = stream.readInt();
            overnightStartMinute = stream.readInt();
            morningReportPending = stream.readBoolean();
            lateNoticeShown = stream.readBoolean();
            sleepCount = stream.readInt();
            stream.read(miniGameDifficulties);
            for(int i = 0; i < 4; i++)
                stream.read(equippedItems[i]);

            ownedClothesMask = stream.readInt();
            return;
        }
        catch(Exception e)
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
            // When the action target's bit is set in appointmentsDoneMask and the step is 7, acceptedMinute is
            // stored instead of the current currentMinute. The in-memory values are not changed.
            if(actionTarget != -1 && actionStep == 7 && (appointmentsDoneMask & 1 << actionTarget) != 0)
                choiceValue = acceptedMinute;
            else
                choiceValue = currentMinute;
            writer = out;
            writer.writeInt(choiceValue);
            out.writeByte(levelIndex);
            writeShorts(out, playerStats);
            out.writeShort(playerMoney);
            out.write(charLevel);
            out.write(actionLevels);
            writeInts(out, lastContactMinutes);
            // write(int) keeps only the low byte, which matches readByte on load.
            for(int i = 0; i < 9; i++)
                for(int j = 0; j < 6; j++)
                    out.write(skillLevels[i][j]);

            out.write(lastLevelDrops);
            out.writeInt(purchasedMask);
            out.writeInt(appointmentsDoneMask);
            out.writeByte(actionActive);
            out.writeByte(actionTarget);
            byte stepToWrite;
            // In the same way, step 7 with actionIndex's bit set in appointmentsDoneMask is saved as step 2,
            // so a reload resumes from step 2.
            if(actionIndex >= 0 && actionStep == 7 && (appointmentsDoneMask & 1 << actionIndex) != 0)
                stepToWrite = 2;
            else
                stepToWrite = actionStep;
            out.writeByte(actionIndex);
            out.writeByte(stepToWrite);
            out.writeInt(meetingMinute);
            out.writeInt(reminderMinute);
            out.writeInt(lastEnd);
            out.writeByte(currentSection);
            writeBooleans(out, goalsDone);
            out.writeBoolean(sectionEndTriggered);
            out.writeBoolean(allSectionsDone);
            out.writeInt(periodicLetterMinute);
            out.writeBoolean(notificationPending);
            out.write(unlockedPlaces);
            out.writeBoolean(lowCharLevel);
            out.writeInt(notificationDeadline);
            out.writeInt(overnightStartMinute);
            out.writeBoolean(morningReportPending);
            out.writeBoolean(lateNoticeShown);
            out.writeInt(sleepCount);
            out.write(miniGameDifficulties);
            for(int i = 0; i < 4; i++)
                out.write(equippedItems[i]);

            out.writeInt(ownedClothesMask);
            byte data[] = buffer.toByteArray();
            writeRecord("TheOC", data);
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
        moreGamesVisited = false;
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
            byte record[] = readRecord("TheOCOptions");
            DataInputStream stream;
            musicOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            cursorY = stream.readInt();
            stream.read(achievements);
            moreGamesVisited = stream.readBoolean();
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
            out.writeBoolean(moreGamesVisited);
            byte data[] = buffer.toByteArray();
            writeRecord("TheOCOptions", data);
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

   /**
    * Parses the stage record for the 1-based choice. The header is a section count byte and a
    * default stage byte. Each section then holds its groups, a pair list, a 4-byte time, a type
    * byte, a delay byte and a list of flag indexes.
    */
   private static void loadStageData() {
      byte[] stageBytes = characterStageData[choice - 1];
      int offset = 0;
      ++offset;
      sectionTotal = (byte)readUnsignedByte(stageBytes, 0);
      ++offset;
      defaultStage = (byte)readUnsignedByte(stageBytes, 1);
      sectionGoalTexts = new int[sectionTotal][];
      sectionGoals = new byte[sectionTotal][][];
      sectionPairs = new byte[sectionTotal][];
      sectionDialogueIds = new int[sectionTotal];
      sectionEndTypes = new byte[sectionTotal];
      sectionEndDelays = new byte[sectionTotal];
      sectionUnlockedPlaces = new byte[sectionTotal][];

      int i;
      for(i = 0; i < sectionTotal; ++i) {
         int listLength = readUnsignedByte(stageBytes, offset++);
         sectionGoalTexts[i] = new int[listLength];
         sectionGoals[i] = new byte[listLength][];

         // Each group is a 4-byte value, a type byte and argument bytes: one for types 0 and 1,
         // two for types 2 and 3, none otherwise. A type 2 group takes 7 bytes in all.
         for(int groupIndex = 0; groupIndex < listLength; ++groupIndex) {
            sectionGoalTexts[i][groupIndex] = readInt(stageBytes, offset);
            offset += 4;
            byte groupType = (byte)readUnsignedByte(stageBytes, offset++);
            int argCount = 0;
            switch(groupType) {
            case 0:
               argCount = 1;
               break;
            case 1:
               argCount = 1;
               break;
            case 2:
               argCount = 2;
               break;
            case 3:
               argCount = 2;
               break;
            case 4:
               argCount = 0;
            }

            sectionGoals[i][groupIndex] = new byte[argCount + 1];
            sectionGoals[i][groupIndex][0] = groupType;

            for(int arg = 0; arg < argCount; ++arg) {
               sectionGoals[i][groupIndex][arg + 1] = (byte)readUnsignedByte(stageBytes, offset++);
            }
         }

         listLength = readUnsignedByte(stageBytes, offset++);
         // The count is of pairs, so twice as many bytes follow.
         sectionPairs[i] = new byte[listLength * 2];

         for(int j = 0; j < sectionPairs[i].length; ++j) {
            sectionPairs[i][j] = (byte)readUnsignedByte(stageBytes, offset++);
         }

         sectionDialogueIds[i] = readInt(stageBytes, offset);
         offset += 4;
         sectionEndTypes[i] = (byte)readUnsignedByte(stageBytes, offset++);
         sectionEndDelays[i] = (byte)readUnsignedByte(stageBytes, offset++);
         listLength = readUnsignedByte(stageBytes, offset++);
         sectionUnlockedPlaces[i] = new byte[listLength];

         for(int j = 0; j < sectionUnlockedPlaces[i].length; ++j) {
            sectionUnlockedPlaces[i][j] = (byte)readUnsignedByte(stageBytes, offset++);
         }
      }

      setSection(0);
      sectionEndTriggered = false;
      sectionEndMinute = -1;
      allSectionsDone = false;

      // Of the first seven flags, only the default stage starts cleared.
      for(i = 0; i < 7; ++i) {
         unlockedPlaces[i] = (byte)(i == defaultStage ? 1 : 0);
      }

   }

   private static boolean isAllDone() {
      for(int i = 0; i < goalsDone.length; ++i) {
         if (!goalsDone[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Works on the current section's (first, second) pairs. The first pair whose first equals first
    * decides: 1 if its second is second, else 2. With no such pair, the result is 2 if any pair has
    * second second, else 0. An empty list gives 0.
    */
   private static int checkPairRelation(int first, int second) {
      int pairCount = sectionPairs[currentSection].length / 2;
      boolean secondSeen = false;

      for(int i = 0; i < pairCount; ++i) {
         if (sectionPairs[currentSection][i * 2 + 0] == first) {
            if (sectionPairs[currentSection][i * 2 + 1] == second) {
               return 1;
            }

            return 2;
         }

         if (sectionPairs[currentSection][i * 2 + 1] == second) {
            secondSeen = true;
         }
      }

      return !secondSeen ? 0 : 2;
   }

   /**
    * Scans pairs in order. A pair with first first ends the scan with -1, a pair with second second
    * returns its first, and no match gives -1.
    */
   private static int findPairPartner(int first, int second) {
      int pairCount = sectionPairs[currentSection].length / 2;

      for(int i = 0; i < pairCount; ++i) {
         if (sectionPairs[currentSection][i * 2 + 0] == first) {
            return -1;
         }

         if (sectionPairs[currentSection][i * 2 + 1] == second) {
            return sectionPairs[currentSection][i * 2 + 0];
         }
      }

      return -1;
   }

   /**
    * Only the first call for an index raises goalsListPending and newGoalCompleted; repeats do nothing.
    */
   private static void markDone(int group) {
      if (!goalsDone[group]) {
         goalsListPending = true;
         newGoalCompleted = true;
         goalsDone[group] = true;
      }

   }

   private static void advanceSection() {
      // Runs once per pending trigger, when autoplay has reached the section time or the section
      // is type 2.
      if ((autoPlay && dialogueId == sectionDialogueIds[currentSection] || sectionEndTypes[currentSection] == 2) && sectionEndTriggered) {
         // Sampled before this section's flags are set, so lastContactMinutes are reset only on the call
         // that completes the set.
         boolean wasAllSet = allFlagsSet();

         int i;
         for(i = 0; i < sectionUnlockedPlaces[currentSection].length; ++i) {
            unlockedPlaces[sectionUnlockedPlaces[currentSection][i]] = 1;
         }

         if (!wasAllSet && allFlagsSet()) {
            for(i = 0; i < 9; ++i) {
               lastContactMinutes[i] = currentMinute;
            }
         }

         if (sectionEndTypes[currentSection] == 2) {
            goalsListPending = true;
         }

         // setSection replaces goalsDone, dropping the previous section's progress. Entering
         // section 2 pre-marks group 0.
         if (currentSection + 1 < sectionTotal) {
            setSection(currentSection + 1);
            if (currentSection == 2) {
               goalsDone[0] = true;
            }
         } else {
            allSectionsDone = true;
         }

         sectionEndTriggered = false;
      }

   }

   private static void setSection(int section) {
      currentSection = (byte)section;
      goalsDone = new boolean[sectionGoals[currentSection].length];
   }

   private static void computeCellMask() {
      ownedClothesMask = 0;

      for(int i = 0; i < 3; ++i) {
         // Duplicate values share a bit. Java uses only the low five bits of a shift count, so 33
         // sets the same bit as 1.
         ownedClothesMask |= 1 << startingParts[choice - 1][i];
      }

   }

   private static void copyCellMatrix() {
      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 3; ++col) {
            equippedItems[row][col] = startingParts[row][col];
         }
      }

   }

   /**
    * Sheets past index 4 load as they are. Indexes 1 to 4 build a composite from the sheet plus
    * the three parts in equippedItems row spriteId - 1, with each part decoded in its own palette.
    */
   private static SpriteNode buildSprite(int spriteId, boolean freeUnused, boolean keepItemSlots) {
      SpriteSheet spriteSheet = new SpriteSheet();
      SpriteNode node;
      (node = new SpriteNode()).font = spriteSheet;
      if (spriteId - 1 >= 4) {
         loadPack(actorPackIds[spriteId], true);
         spriteSheet.loadSheet(actorSheetIds[spriteId], (short[][])null);
         spriteSheet.cacheFrames(0, 0, -1, -1);
         spriteSheet.unload();
      } else {
         byte packId = actorPackIds[spriteId];
         int sheetId = actorSheetIds[spriteId];
         int rangeCount = 1;

         // One frame range for the base, plus one per part that shares this sheet id and palette.
         for(int slot = 0; slot < 3; ++slot) {
            byte countedItem = equippedItems[spriteId - 1][slot];
            if (partSheetIds[countedItem] == sheetId && partPackIds[countedItem] == packId) {
               ++rangeCount;
            }
         }

         int baseGroup = hasActorFlag(spriteId, 16) ? 0 : 1;
         short[][] frameRanges;
         (frameRanges = new short[rangeCount][2])[0][0] = baseFrameRanges[baseGroup][0];
         frameRanges[0][1] = baseFrameRanges[baseGroup][1];
         int rangeIndex = 1;

         // frame ranges of the parts that share this sheet and palette
         for(int slot = 0; slot < 3; ++slot) {
            byte rangeItem = equippedItems[spriteId - 1][slot];
            int rangeGroup = rangeItem >= 0 && rangeItem <= 12 ? 1 : 0;
            if (partSheetIds[rangeItem] == sheetId && partPackIds[rangeItem] == packId) {
               frameRanges[rangeIndex][0] = partFrameRanges[rangeGroup][slot][0];
               frameRanges[rangeIndex][1] = partFrameRanges[rangeGroup][slot][1];
               ++rangeIndex;
            }
         }

         loadPack(packId, false);
         spriteSheet.loadSheet(sheetId, frameRanges);
         spriteSheet.cacheFrames(0, 0, -1, -1);
         closeStream();

         int slot;
         byte item;
         for(slot = 0; slot < 3; ++slot) {
            item = equippedItems[spriteId - 1][slot];
            int decodeGroup = item >= 0 && item <= 12 ? 1 : 0;
            if (partSheetIds[item] == sheetId && partPackIds[item] == packId) {
               spriteSheet.currentPalette = partPalettes[item];

               for(int frameIndex = partFrameRanges[decodeGroup][slot][0]; frameIndex <= partFrameRanges[decodeGroup][slot][1]; ++frameIndex) {
                  spriteSheet.decodedFrames[0][frameIndex] = spriteSheet.getPixels(frameIndex);
               }
            }
         }

         spriteSheet.currentPalette = 0;
         spriteSheet.unload();
         System.gc();

         // parts from other sheets are loaded separately and copied in
         for(slot = 0; slot < 3; ++slot) {
            item = equippedItems[spriteId - 1][slot];
            int copyGroup = item >= 0 && item <= 12 ? 1 : 0;
            if (partSheetIds[item] != sheetId || partPackIds[item] != packId) {
               SpriteSheet partSheet = new SpriteSheet();
               loadPack(partPackIds[item], true);
               partSheet.loadSheet(partSheetIds[item], (short[][])null);
               partSheet.currentPalette = partPalettes[item];
               partSheet.cacheFrames(partPalettes[item], 0, -1, -1);
               short rangeStart = partFrameRanges[copyGroup][slot][0];
               short rangeEnd = partFrameRanges[copyGroup][slot][1];

               for(int frameIndex = rangeStart; frameIndex <= rangeEnd; ++frameIndex) {
                  // Source frames count from 0 while destination frames start at the range start.
                  // With a start of 12, frame 14 takes source frame 2, and size bytes 4 and 5 go
                  // to 28 and 29.
                  spriteSheet.decodedFrames[0][frameIndex] = partSheet.decodedFrames[partPalettes[item]][frameIndex - rangeStart];
                  spriteSheet.frameSizes[(frameIndex << 1) + 0] = partSheet.frameSizes[(frameIndex - rangeStart << 1) + 0];
                  spriteSheet.frameSizes[(frameIndex << 1) + 1] = partSheet.frameSizes[(frameIndex - rangeStart << 1) + 1];
               }
            }
         }

         if (freeUnused) {
            if (keepItemSlots) {
               spriteSheet.releaseUnused(itemSlots);
            } else {
               spriteSheet.releaseUnused((byte[])null);
            }
         }

         System.gc();
      }

      closeStream();
      System.gc();
      return node;
   }

   private static void initSpriteArrays() {
      iconPixels = new short[32][];
      iconWidths = new int[32];
      iconHeights = new int[32];
   }

   /**
    * Loads one icon frame for part item only when its id group (0..12 or not) matches flag 16 on
    * the chosen actor and partSlots[item] is nonzero. Sizes are masked with 255 to read the signed
    * bytes as 0..255.
    */
   private static void loadSpriteFrame(int item) {
      byte group = (byte)(hasActorFlag(choice, 16) ? 0 : 1);
      if (group == (item >= 0 && item <= 12 ? 1 : 0) && partSlots[item] != 0) {
         short frame = partIconFrames[item];
         short[][] range;
         (range = new short[1][2])[0][0] = frame;
         range[0][1] = frame;
         SpriteSheet sheet = new SpriteSheet();
         loadPack(partPackIds[item], true);
         sheet.loadSheet(partSheetIds[item], range);
         sheet.currentPalette = partPalettes[item];
         sheet.cacheFrames(partPalettes[item], frame, frame, -1);
         iconPixels[item] = sheet.decodedFrames[partPalettes[item]][frame];
         iconWidths[item] = sheet.frameSizes[(frame << 1) + 0] & 255;
         iconHeights[item] = sheet.frameSizes[(frame << 1) + 1] & 255;
      }

   }

   /**
    * Replaces each '%' in turn with the next argument, so there must be at least as many arguments
    * as '%'. The index skips inserted text, leaving any '%' inside an argument alone: "% of %"
    * with 3 and 5 gives "3 of 5".
    */
   private static String formatTemplate(String template, String[] args) {
      int argIndex = 0;

      for(int i = 0; i < template.length(); ++i) {
         if (template.charAt(i) == '%') {
            template = new StringBuffer().append(template.substring(0, i)).append(args[argIndex]).append(template.substring(i + 1)).toString();
            i += args[argIndex++].length() - 1;
         }
      }

      return template;
   }

   private static void tickFade() {
      if (fadeActive) {
         ++fadeTicks;
      }

   }

   private static void drawFade(Graphics g) {
      if (fadeActive) {
         // Reset the clip so an earlier clip cannot cut the fade short.
         g.setClip(0, 0, 176, 208);
         g.clipRect(0, 0, 176, 208);
         if (fadeToBlack) {
            // Fade in grows the cover by a fifth of the height per draw, 208 / 5 = 41, so full
            // cover takes six draws (41, 82, ..., 205, then clamped to 208). Once full, the screen
            // stays black while fadeActive is set.
            if (fadeCurrent >= fadeHeight) {
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
            } else {
               fadeCurrent += fadeHeight / 5;
               if (fadeCurrent > fadeHeight) {
                  fadeCurrent = fadeHeight;
               }

               for(int i = 0; i < fadeCurrent; ++i) {
                  int fadeInRow;
                  // Even counters fill rows from the top and odd counters from the bottom (1 gives
                  // 207, 3 gives 205). With an even fadeHeight the two sets interleave onto even
                  // and odd rows.
                  if (i % 2 == 0) {
                     g.setColor(0);
                     fadeInRow = i;
                  } else {
                     g.setColor(0);
                     fadeInRow = fadeHeight - i;
                  }

                  g.fillRect(0, fadeInRow * 1, 176, 1);
               }
            }
         } else if (fadeTicks < 5) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
         } else if (fadeCurrent > 0) {
            fadeCurrent -= fadeHeight / 5;
            if (fadeCurrent < 0) {
               fadeCurrent = 0;
            }

            for(int i = 0; i < fadeCurrent; ++i) {
               int fadeOutRow;
               if (i % 2 == 0) {
                  g.setColor(0);
                  fadeOutRow = i;
               } else {
                  g.setColor(0);
                  fadeOutRow = fadeHeight - i;
               }

               g.fillRect(0, fadeOutRow * 1, 176, 1);
            }
         } else {
            fadeActive = false;
         }

      }
   }

   private static void resetFade() {
      fadeHeight = 208;
      fadeTicks = 0;
      if (fadeHeight % 2 != 0) {
         ++fadeHeight;
      }

      // fadeToBlack must be set before this call: fading in starts uncovered, fading out starts fully
      // covered. fadeActive is not changed here.
      fadeCurrent = fadeToBlack ? 0 : fadeHeight;
   }

   private static void initActor(int unit, int pathIndex) {
      // Path indexes past the end wrap: with 4 paths, 6 selects path 2.
      if (pathIndex >= pathWaypoints.length) {
         pathIndex %= pathWaypoints.length;
      }

      actorPath[unit] = pathIndex;
      actorWaypoint[unit] = 0;
      lastTarget[unit] = 0;
      if (levelJustLoaded) {
         // Waypoints are three unsigned bytes (x, y, wait), and the wait is scaled by 1000.
         actorWaypoint[unit] = pathStartWaypoints[actorPath[unit]][0];
         actorX[unit] = pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 0] & 255;
         actorY[unit] = pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 1] & 255;
         actorTimer[unit] = (pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 2] & 255) * 1000;
         pathIndex = unit;
         unit = 1024;
         setActorFlag(pathIndex, unit, false);
      } else {
         // Without levelJustLoaded, the actor starts at home (actorHomeX, actorHomeY) with waypoint -1, which
         // updateActorAi later clamps to 0.
         actorX[unit] = actorHomeX;
         actorY[unit] = actorHomeY;
         actorTimer[unit] = 0;
         actorWaypoint[unit] = -1;
         setActorFlag(unit, 512, true);
         pathIndex = unit;
         unit = 1024;
         setActorFlag(pathIndex, unit, true);
      }

   }

   private static void setActorFlag(int unit, int mask, boolean enable) {
      if (enable) {
         actorFlags[unit] |= mask;
      } else {
         actorFlags[unit] &= ~mask;
      }

   }

   private static boolean hasActorFlag(int unit, int mask) {
      return (actorFlags[unit] & mask) == mask;
   }

   private static void refreshActor(int unit) {
      dispatchUnitMode(unit, 0);
      if (actorSprites[unit] != null) {
         actorSprites[unit].setPosition(actorX[unit], actorY[unit]);
      }

   }

   private static void turnActor(int unit, int target) {
      int dx = actorX[unit] - actorX[target];
      actorSprites[unit].setFlag(1, false);
      // Face actor target: sequence 0 when to its left, 2 otherwise, including equal x.
      if (dx < 0) {
         actorSprites[unit].setSequence(0);
      } else {
         actorSprites[unit].setSequence(2);
      }

   }

   private static void updateActorAi(int unit) {
      int stepX = 0;
      int stepY = 0;
      if (hasActorFlag(unit, 32)) {
         moveActor(unit, 0, 0);
      } else if (unit == 0) {
         // directional key bits: left, right, up, down
         if ((sampledKeys & 524434) != 0) {
            --stepX;
         } else if ((sampledKeys & 1049160) != 0) {
            ++stepX;
         }

         if ((sampledKeys & 262158) != 0) {
            stepY--;
         } else if ((sampledKeys & 2098048) != 0) {
            ++stepY;
         }

         moveActor(unit, stepX, stepY);
      } else {
         if (hasActorFlag(unit, 4)) {
            turnActor(unit, 0);
            actorTimer[unit] = 3000;
         } else {
            if (actorPath[unit] == -1) {
               return;
            }

            // Each call takes 71 off the timer, so a 5000 wait lasts 71 calls.
            actorTimer[unit] -= 71;
            if (actorTimer[unit] <= 0 || hasActorFlag(unit, 8)) {
               if (hasActorFlag(unit, 64)) {
                  int homeX = actorHomeX;
                  int homeY = actorHomeY;
                  actorDeltaX[unit] = homeX - actorX[unit];
                  actorDeltaY[unit] = homeY - actorY[unit];
                  if (actorDeltaX[unit] > 0) {
                     stepX += rowOffsets[0];
                  } else if (actorDeltaX[unit] < 0) {
                     stepX += rowOffsets[4];
                  }

                  if (actorDeltaY[unit] > 0) {
                     stepY += rowOffsets[7];
                  } else if (actorDeltaY[unit] < 0) {
                     stepY += rowOffsets[3];
                  }

                  if (Math.abs(actorX[unit] - homeX) <= 4 && Math.abs(actorY[unit] - homeY) <= 4) {
                     setActorFlag(unit, 2, false);
                  }

                  moveActor(unit, stepX, stepY);
                  return;
               }

               if (lastTarget[unit] == actorWaypoint[unit] && !hasActorFlag(unit, 512)) {
                  int nextWaypoint = pathWaypoints[actorPath[unit]].length / 3;
                  // Waypoints are walked back and forth: from the last one the actor turns back,
                  // otherwise it goes forward.
                  nextWaypoint = actorWaypoint[unit] == nextWaypoint - 1 ? actorWaypoint[unit] - 1 : actorWaypoint[unit] + 1;
                  // Without flag 8 only the target index changes, and movement starts on the next
                  // call.
                  if (!hasActorFlag(unit, 8)) {
                     actorWaypoint[unit] = nextWaypoint;
                     return;
                  }

                  // Under flag 8 the actor steps back toward waypoint 0, and once there it
                  // switches to heading home.
                  if (!hasActorFlag(unit, 64)) {
                     if (actorWaypoint[unit] == 0) {
                        setActorFlag(unit, 64, true);
                        return;
                     }

                     actorWaypoint[unit]--;
                  }
               } else {
                  if (actorWaypoint[unit] < 0) {
                     actorWaypoint[unit] = 0;
                  }

                  actorDeltaX[unit] = (pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 0] & 255) - actorX[unit];
                  actorDeltaY[unit] = (pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 1] & 255) - actorY[unit];
                  if (actorDeltaX[unit] > 0) {
                     stepX += rowOffsets[0];
                  } else if (actorDeltaX[unit] < 0) {
                     stepX += rowOffsets[4];
                  }

                  if (actorDeltaY[unit] > 0) {
                     stepY += rowOffsets[7];
                  } else if (actorDeltaY[unit] < 0) {
                     stepY += rowOffsets[3];
                  }

                  // Within 2 pixels the waypoint counts as reached: wait 5000 and clear flag 512
                  // so the next one is chosen.
                  if (Math.abs(actorX[unit] - (pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 0] & 255)) <= 2 && Math.abs(actorY[unit] - (pathWaypoints[actorPath[unit]][actorWaypoint[unit] * 3 + 1] & 255)) <= 2) {
                     actorTimer[unit] = 5000;
                     lastTarget[unit] = actorWaypoint[unit];
                     setActorFlag(unit, 512, false);
                  }

                  moveActor(unit, stepX, stepY);
               }

            } else {
               setUnitAnimation(unit);
            }
         }
      }
   }

   private static void moveActor(int unit, int dx, int dy) {
      if (!actorFrozen[unit]) {
         // With no input, sequences 32 and 33 keep running untouched.
         if (dx != 0 || dy != 0 || actorSprites[unit].sequence != 32 && actorSprites[unit].sequence != 33) {
            byte nextSequence;
            if (dx == 0) {
               if (dy != 0) {
                  nextSequence = (byte)(dy < 0 ? 5 : 7);
               } else {
                  // With no input, drop to facing sequence 0..3. Moving sequences 4..11 map by
                  // modulo 4, so 7 gives 3.
                  nextSequence = (byte)(actorSprites[unit].sequence % 4);
               }
            } else if (dy == 0) {
               nextSequence = (byte)(dx < 0 ? 6 : 4);
            } else {
               nextSequence = (byte)(dx < 0 ? (dy < 0 ? 10 : 11) : (dy < 0 ? 9 : 8));
            }

            if (nextSequence != actorSprites[unit].sequence) {
               // Velocity is a signed byte shifted into 16.16 fixed point, so a table value of 32
               // gives 32 << 12 >> 16 = 2 pixels per step. It is reloaded only when the sequence
               // changes.
               actorVelocityX[unit] = dirOffsets[(nextSequence << 1) + 0] << 12;
               actorVelocityY[unit] = dirOffsets[(nextSequence << 1) + 1] << 12;
               actorSprites[unit].setSequence(nextSequence);
               actorSprites[unit].setFlag(1, false);
            }

            dx = actorVelocityX[unit] >> 16;
            dy = actorVelocityY[unit] >> 16;
            if (unit != 0) {
               // Non-player actors move at three quarters speed. The arithmetic shift rounds down,
               // so 2 becomes 1 and -2 stays -2.
               dx = 3 * dx >> 2;
               dy = 3 * dy >> 2;
            }

            // Clamp the step to the remaining distance so the actor never overshoots its target.
            if (unit != 0) {
               if (actorDeltaX[unit] < 0) {
                  dx = dx < actorDeltaX[unit] ? actorDeltaX[unit] : dx;
               } else {
                  dx = dx > actorDeltaX[unit] ? actorDeltaX[unit] : dx;
               }

               if (actorDeltaY[unit] < 0) {
                  dy = dy < actorDeltaY[unit] ? actorDeltaY[unit] : dy;
               } else {
                  dy = dy > actorDeltaY[unit] ? actorDeltaY[unit] : dy;
               }
            }

            // From here actorDeltaX/Y hold the position before the move. updateActorAi recomputes
            // the deltas before every move, so only the check below reads this value.
            if (unit != 0) {
               actorDeltaX[unit] = actorX[unit];
               actorDeltaY[unit] = actorY[unit];
            }

            // Diagonal only when both components have the same size; otherwise each axis is walked
            // on its own, horizontal first.
            if (dx != 0 && Math.abs(dy) == Math.abs(dx)) {
               walkUnit(unit, dx, dy);
            } else {
               walkUnitHorizontal(unit, dx, 0);
               walkUnitVertical(unit, dy, 0);
            }

            // An unchanged position means the actor is stuck or has arrived. Show the idle facing,
            // and if the waypoint was not reached, wait 2000 before trying again.
            if (unit != 0 && actorDeltaX[unit] == actorX[unit] && actorDeltaY[unit] == actorY[unit]) {
               actorSprites[unit].setSequence(actorSprites[unit].sequence % 4);
               if (lastTarget[unit] != actorWaypoint[unit]) {
                  actorTimer[unit] = 2000;
               }
            }

         }
      }
   }

	/**
	 * Moves a unit diagonally: two pixels sideways for every pixel vertically,
	 * first over half of the vertical distance, then over the rest.
	 */
	private static void walkUnit(int unit, int stepW, int v) {
		if (stepW == 0 || v == 0) {
			return;
		}
		int sX = actorX[unit];
		int sY = actorY[unit];
		int aX = stepW > 0 ? 2 : -2;
		int aY = v > 0 ? 1 : -1;
		int wD = 0;
		int wPC;
		// With |v| > 1 the walk is cut to v >> 1 rows, which rounds toward minus infinity: v = 5
		// walks 2 rows, v = -5 walks 3. Once v reaches zero, the next pass stores the position and
		// returns.
		if (Math.abs(v) > 1) {
			wD = v >> 1;
			wPC = 0;
		} else {
			wPC = 1;
		}
		for (;;) {
			if (wPC != 0) {
				// Probes the leading corner, the leading side edge (+5 or -6) and other units. On
				// the first failure the unit keeps its last good step. Only the sign of stepW
				// matters, and each step is 2 px sideways and 1 px vertically.
				if (v == 0 || !isWalkable(sX + aX + (v < 0 ? -1 : 0), sY + aY + (v < 0 ? -3 : 2)) || !isWalkable(sX + aX + (stepW > 0 ? 5 : -6), sY + aY) || findBlockingUnit(unit, aX, aY) != -1) {
					actorX[unit] = sX;
					actorY[unit] = sY;
					return;
				}
				v -= aY;
				sX += aX;
				sY += aY;
			} else {
				wPC = 1;
				v = wD;
			}
		}
	}

	/**
	 * Moves a unit horizontally; the player slides around obstacles and units in the way.
	 * f counts the attempts that did not move the unit.
	 */
	private static void walkUnitHorizontal(int unit, int v, int f) {
		if (v == 0) {
			return;
		}
		boolean upperClear = true;
		boolean edgeClear = true;
		int blocker = -1;
		int direction = v > 0 ? 1 : -1;
		int ny = actorX[unit];
		for (; v != 0; v -= direction) {
			edgeClear = true;
			if (!(upperClear = isWalkable(-1 + ny + direction, -3 + actorY[unit])) || !isWalkable(ny + direction, 2 + actorY[unit])
					|| !(edgeClear = isWalkable((v < 0 ? -6 : 5) + ny + direction, actorY[unit])) || (blocker = findBlockingUnit(unit, direction, 0)) != -1) {
				break;
			}
			ny += direction;
		}
		if (ny == actorX[unit]) {
			// After four attempts in a row that move nothing, this gives up. That bounds the
			// mutual recursion with walkUnitVertical.
			if (++f >= 4) {
				return;
			}
		} else {
			f = 0;
		}
		actorX[unit] = ny;
		if (unit == 0 && v != 0) {
			if (blocker != -1) {
				// Blocked by a unit, so first step one pixel vertically away from it. Passing f =
				// 4 makes that call stop at once if it cannot move. The horizontal walk is then
				// retried with the same f.
				walkUnitVertical(unit, actorY[unit] - actorY[blocker] < 0 ? -1 : 1, 4);
				walkUnitHorizontal(unit, v, f);
				return;
			}
			int q;
			if (!edgeClear) {
				// Slides with q = -v when the tile ahead and the tile under the leading edge share
				// the same high byte, otherwise with v.
				q = toCellIndex((v < 0 ? -6 : 5) + ny + direction, actorY[unit]) >> 8 == toCellIndex((v < 0 ? -6 : 5) + ny, actorY[unit]) >> 8
						? (v > 0 ? -v : -v) : v;
			} else {
				// If the upper probe failed, slide downward, otherwise upward, by the remaining
				// distance.
				q = !upperClear ? Math.abs(v) : -Math.abs(v);
			}
			walkUnit(unit, direction, q);
		}
	}

	/**
	 * Moves a unit vertically; the player slides around obstacles and units in the way.
	 * f counts the attempts that did not move the unit.
	 */
	private static void walkUnitVertical(int unit, int v, int f) {
		if (v == 0) {
			return;
		}
		boolean frontClear = true;
		boolean leftClear = true;
		int blocker = -1;
		int direction = v > 0 ? 1 : -1;
		int r = actorY[unit];
		for (; v != 0; v -= direction) {
			leftClear = isWalkable(-6 + actorX[unit], r + direction);
			boolean rightClear = isWalkable(5 + actorX[unit], r + direction);
			frontClear = isWalkable(v < 0 ? -1 + actorX[unit] : actorX[unit], (v < 0 ? -3 : 2) + r + direction);
			blocker = findBlockingUnit(unit, 0, direction);
			if (!leftClear || !rightClear || !frontClear || blocker != -1) {
				break;
			}
			r += direction;
		}
		if (r == actorY[unit]) {
			if (++f >= 4) {
				return;
			}
		} else {
			f = 0;
		}
		actorY[unit] = r;
		if (unit == 0 && v != 0) {
			if (blocker != -1) {
				walkUnitHorizontal(unit, actorX[unit] - actorX[blocker] < 0 ? -1 : 1, 4);
				walkUnitVertical(unit, v, f);
				return;
			}
			int q;
			if (!frontClear) {
				// Same high-byte comparison as the horizontal case, between the tile ahead and the
				// current tile. It decides which side to slide to.
				if (toCellIndex(v < 0 ? -1 + actorX[unit] : actorX[unit], (v < 0 ? -3 : 2) + r + direction) >> 8
						== toCellIndex(v < 0 ? -1 + actorX[unit] : actorX[unit], (v < 0 ? -3 : 2) + r) >> 8) {
					q = v <= 0 ? 1 : -1;
				} else {
					q = v > 0 ? 1 : -1;
				}
			} else {
				// If the left edge is blocked, slide right, otherwise left.
				q = !leftClear ? 1 : -1;
			}
			walkUnit(unit, q, v);
		}
	}

	private static void setUnitAnimation(int unit) {
		if (actorSprites[unit] == null) return;
		switch (actorSprites[unit].sequence) {
			case 4: case 5: case 8: case 9:
				actorSprites[unit].setSequence(0);
				break;
			case 6: case 7: case 10: case 11:
				actorSprites[unit].setSequence(2);
				break;
		}
	}

	private static void saveUnitState(int idx) {
		// actorStateSaved marks that a saved copy exists. A second save does not overwrite the
		// first, and restore does nothing without a save.
		if (!actorStateSaved[idx]) {
			savedActorX[idx] = actorX[idx];
			savedActorY[idx] = actorY[idx];
			if (actorSprites[idx] != null) {
				savedActorFlags[idx] = actorSprites[idx].flags;
			}
			actorStateSaved[idx] = true;
		}
	}

	private static void restoreUnitState(int idx) {
		if (actorStateSaved[idx]) {
			actorX[idx] = savedActorX[idx];
			actorY[idx] = savedActorY[idx];
			if (actorSprites[idx] != null) {
				actorSprites[idx].flags = savedActorFlags[idx];
			}
			actorStateSaved[idx] = false;
		}
	}

	private static void clearUnitPath(int idx) {
		actorVelocityX[idx] = 0;
		actorVelocityY[idx] = 0;
	}

	private static void initUnits() {
		int offset = 0;
		byte[] data = getEntry(1);
		for (int i = 0; i < 9; i++) {
			actorMoveStep[i] = 1;
			actorPath[i] = -1;
			pairedActor[i] = -1;
			actorFrozen[i] = false;
			arrivalSequence[i] = -1;
			unitTalkDialogue[i] = -1;
			unitTalkAppointment[i] = -1;
			unitLeaveMinute[i] = -1;
			actorStateSaved[i] = false;
			// Each unit reads 5 bytes from page 1: a zero first byte sets flag 16, then four
			// time-slot entries. Nine units use 45 bytes.
			setActorFlag(i, 16, data[offset++] == 0);
			timetablePlaces[i] = new byte[4];
			System.arraycopy(data, offset, timetablePlaces[i], 0, 4);
			offset += timetablePlaces[i].length;
			// There is no previous mode yet, so no exit handler runs.
			setUnitModeOnly(i, 2);
		}
		// Drops page 1 once its data is parsed.
		packEntries[1] = null;
	}

	private static int findBlockingUnit(int unit, int deltaX, int deltaY) {
		int blockIx = -1;
		if (unit == 0) {
			// Player: check against every unit with flag 2 set
			for (int u = 0; u < 9; u++) {
				// Returns the lowest-indexed blocking unit. The player only checks units with flag
				// 2, and it skips itself.
				if (hasActorFlag(u, 2) && !isPathClear(unit, u, deltaX, deltaY)) {
					blockIx = u;
					break;
				}
			}
		} else {
			// Other units: check against the player only
			boolean playerCollision = !isPathClear(unit, 0, deltaX, deltaY);
			if (playerCollision) {
				blockIx = 0;
			}
		}
		return blockIx;
	}

	/**
	 * Checks collision between two units.
	 * Returns true if unit A can move without colliding with unit B.
	 */
	private static boolean isPathClear(int a, int b, int stepX, int stepY) {
		boolean isPassDelta = true;
		if (a != b && !hasActorFlag(a, 1024)) {
			int a_pdx = (actorX[a] + stepX) - actorX[b];
			int a_pdy = (actorY[a] + stepY) - actorY[b];
			int sign_pdx = a_pdx < 0 ? ((stepX < 0 ? 1 : 0)) : ((stepX > 0 ? 1 : 0));
			int sign_pdy = a_pdy < 0 ? ((stepY < 0 ? 1 : 0)) : ((stepY > 0 ? 1 : 0));
			// Blocked only inside a 12 by 6 px box around b, and only if the step does not move
			// away from b on either axis. A zero step on an axis never counts as moving away.
			// Units with flag 1024 pass through everything.
			if (Math.abs(a_pdx) <= 12 && Math.abs(a_pdy) <= 6 && sign_pdx == 0 && sign_pdy == 0) {
				isPassDelta = false;
			}
		}
		return isPassDelta;
	}

	private static boolean canUnitEnter(int unit, int direction) {
		if (unit == 0) {
			return true;
		}
		// The order of checks matters: the player is always allowed, choice and unit 8 never are,
		// and the unit equal to phase is admitted even while input is blocked.
		if (unit == choice || unit == 8) {
			return false;
		}
		if (phase == unit) {
			return true;
		}
		if (blockedInput) {
			return false;
		}
		switch (checkPairRelation(unit, direction)) {
			case 1: return true;
			case 2: return false;
		}
		switch (getSlotStatus(unit, direction)) {
			case 1: return true;
			case 2: return false;
		}
		int wallDirection = getTileDirection(unit, currentMinute);
		// -3 takes the entry of choice instead. When all four low bits of purchasedMask are set, the
		// unit is refused.
		if (wallDirection == -3) {
			wallDirection = getTileDirection(choice, currentMinute);
			boolean allBitsSet = true;
			for (int i = 0; i < 4; i++) {
				if ((purchasedMask & (1 << i)) == 0) {
					allBitsSet = false;
					break;
				}
			}
			if (allBitsSet) {
				return false;
			}
		}
		int pairPartner = findPairPartner(unit, wallDirection);
		int otherTarget = findOtherOwner(unit, wallDirection);
		// A pair partner's entry takes precedence over another owner's.
		if (pairPartner != -1) {
			wallDirection = getTileDirection(pairPartner, currentMinute);
		} else if (otherTarget != -1) {
			wallDirection = getTileDirection(otherTarget, currentMinute);
		}
		// -2 matches any direction.
		return (wallDirection == direction || wallDirection == -2);
	}

	/**
	 * Returns the unit's entry for the given time.
	 * Splits the 1440-tick cycle into 4 slots of 360 ticks.
	 */
	private static int getTileDirection(int unit, int time) {
		// Time must not be negative. For example, 800 % 1440 = 800 and 800 / 360 = 2, so entry 2
		// of the unit's four is used.
		int timeSlot = (time % 1440) / 360;
		return timetablePlaces[unit][timeSlot];
	}

	private static int findMoveDirection(int unit) {
		if (hasActorFlag(unit, 2)) {
			return seekStartLevel[unit];
		}
		int i = 0;
		// Returns the first direction from 0 to 6 the unit may enter, or -1 if there is none.
		for (i = 0; i < 7; i++) {
			if (canUnitEnter(unit, i)) {
				break;
			}
		}
		return i == 7 ? -1 : i;
	}

	/**
	 * Releases a unit's sprite.
	 */
	private static void releaseUnit(int unit) {
		if (actorSprites[unit] != null) {
			actorSprites[unit].release();
			actorSprites[unit] = null;
		}
	}

	/**
	 * Sets unit mode, running the old mode's exit handler and the new mode's enter handler.
	 * Handler actions: 0 update, 2 enter, 3 exit.
	 */
	private static void setUnitMode(int unit, int mode) {
		dispatchUnitMode(unit, 3);
		unitModes[unit] = mode;
		dispatchUnitMode(unit, 2);
	}

	/**
	 * Sets unit mode, running only the new mode's enter handler.
	 */
	private static void setUnitModeOnly(int unit, int mode) {
		unitModes[unit] = mode;
		dispatchUnitMode(unit, 2);
	}

	/**
	 * Dispatches to mode-specific handler.
	 */
	private static void dispatchUnitMode(int unit, int action) {
		switch (unitModes[unit]) {
			case 0: updateIdleUnit(unit, action); return;
			case 1: updateSeekingUnit(unit, action); return;
			case 2: updateWaitingUnit(unit, action); return;
			case 3: updateStoppedUnit(unit, action); break;
			// Unknown modes are ignored.
			default: break;
		}
	}

	/**
	 * Mode 0: runs the unit's AI, queues it and plays an idle animation after a delay without input.
	 */
	private static void updateIdleUnit(int unit, int action) {
		if (action == 0) {
			updateActorAi(unit);
			// At 71 per update, a counter starting at 200 triggers on the third update.
			animCounter -= 71;
			if (animCounter < 0) {
				updateNeighbors(actorX[unit], actorY[unit]);
				animCounter = 200;
			}
			// actorDrawOrder must have room for every unit queued during one update.
			actorDrawOrder[drawCount++] = unit;
			if (!gamePaused && !justResumed && (keysPressed & 0x408020) != 0 && layerEntryCount > 0) {
				// Skips the idle exit handler, so flag 2 stays set. Execution continues with the
				// rest of this update.
				setUnitModeOnly(unit, 3);
			}
			if (!actorFrozen[unit]) {
				if (sampledKeys != 0) {
					// Any key restarts the idle delay. 15000 / 71 means about 212 updates without
					// input.
					delayCounter = 15000;
					return;
				}
				// The sprite must exist in this mode. Sequences 0 and 1 map to 32, and 2 and 3 map
				// to 33. The previous sequence is restored when the last idle frame is shown.
				if (actorSprites[unit].sequence != 33 && actorSprites[unit].sequence != 32) {
					delayCounter -= 71;
					if (delayCounter <= 0) {
						animStates[unit] = actorSprites[unit].sequence;
						if (actorSprites[unit].sequence == 0 || actorSprites[unit].sequence == 1) {
							actorSprites[unit].setSequence(32);
							return;
						}
						if (actorSprites[unit].sequence == 2 || actorSprites[unit].sequence == 3) {
							actorSprites[unit].setSequence(33);
							return;
						}
					}
				} else if (actorSprites[unit].isLastFrame()) {
					actorSprites[unit].setSequence(animStates[unit]);
					delayCounter = 15000;
					return;
				}
			}
		} else {
			if (action == 2) {
				setActorFlag(unit, 2, true);
			} else if (action == 3) {
				setActorFlag(unit, 2, false);
			}
		}
	}

	/**
	 * Mode 1: runs the unit's AI and keeps it queued while flag 2 stays set.
	 */
	private static void updateSeekingUnit(int unit, int action) {
		if (action == 0) {
			updateActorAi(unit);
			setActorFlag(unit, 1024, (hasActorFlag(unit, 512) || hasActorFlag(unit, 64) || hasActorFlag(unit, 8)));
			// A unit marked with flag 8 waits until currentMinute reaches its deadline while the menu
			// top is 9. Clearing flag 2 then sends it back to mode 2.
			if (hasActorFlag(unit, 8) && currentMinute >= unitLeaveMinute[unit] && menuStack[currentIndex] == 9) {
				unitLeaveMinute[unit] = -1;
				setActorFlag(unit, 2, false);
			}
			if (!hasActorFlag(unit, 2)) {
				setUnitMode(unit, 2);
				return;
			}
			if (!hasActorFlag(unit, 8) && !canUnitEnter(unit, levelIndex) && !isTargetScreen(unit) && !blockedInput) {
				setActorFlag(unit, 8, true);
				actorDrawOrder[drawCount++] = unit;
				setActorFlag(unit, 1024, true);
				// Sets the deadline 5 ticks ahead. The unit passes through others in the meantime.
				unitLeaveMinute[unit] = currentMinute + 5;
				return;
			}
			actorDrawOrder[drawCount++] = unit;
			return;
		}
		if (action == 2) {
			if (actorSprites[unit] == null) {
				actorSprites[unit] = buildSprite(unit, true, true);
			}
			setActorFlag(unit, 2, true);
			setActorFlag(unit, 8, false);
			setActorFlag(unit, 64, false);
			seekStartLevel[unit] = levelIndex;
			return;
		}
		if (action == 3) {
			// Exit frees the unit's slot and its sprite. Enter builds a sprite only if none is
			// held.
			freeSlot(actorPath[unit]);
			releaseUnit(unit);
			setActorFlag(unit, 512, false);
		}
	}

	/**
	 * Mode 2: waits until the unit may enter, then gives it a slot or offers it as a choice.
	 */
	private static void updateWaitingUnit(int unit, int action) {
		if (action == 0) {
			if (canUnitEnter(unit, levelIndex)) {
				if (unit == 0) {
					setUnitMode(unit, 0);
					return;
				}
				// At most two slots can be active at once.
				if (blockedInput || countActiveSlots() >= 2) {
					return;
				}
				if (levelJustLoaded) {
					int freeSlotIndex = allocateSlot();
					if (freeSlotIndex >= 0) {
						setUnitMode(unit, 1);
						initActor(unit, freeSlotIndex);
					}
					return;
				}
				// Flag 2048 makes the unit be offered as a choice only once. It is cleared when
				// the unit cannot enter, so the unit can be offered again later.
				if (hasActorFlag(unit, 2048) || menuStack[currentIndex] != 9) {
					return;
				}
				choosing = true;
				addUniqueItem(unit);
				setActorFlag(unit, 2048, true);
			} else {
				setActorFlag(unit, 2048, false);
			}
		} else {
			if (action == 2) {
				setActorFlag(unit, 2, false);
				unitLeaveMinute[unit] = -1;
			} else if (action != 3) {
				return;
			}
			setActorFlag(unit, 2048, false);
			setActorFlag(unit, 512, false);
		}
	}

	/**
	 * Mode 3: keeps the unit queued; entering this mode switches the game state.
	 */
	private static void updateStoppedUnit(int unit, int action) {
		if (action == 0) {
			actorDrawOrder[drawCount++] = unit;
			return;
		}
		if (action == 2) {
			updateActorAi(unit);
			instance.pushState(25);
		}
	}

    // =====================================================================================
    // Mini-games 22, 23 and 24: their phase handlers and the quit/restart hooks.
    // Fields used:
    //  22 (index 4, loader 17): miniGameTileSprite, padSequence (pad sequence), padLit, roundCount,
    //     cursor, padTicks (tick timer), memoryGameWon (won), memoryGameLoaded (loaded), memoryGamePhase (step).
    //  23 (index 3, loader 16): keypadBackdropSprite, scoreThresholds, keypadGapMillis, keypadGridRows, keypadGridCols,
    //     keypadGamePhase (step), keypadGameLoaded (loaded), canWin (won), cellXs, cellYs, cellFlags, cursorY,
    //     elapsedRounds, keypadPoints (points), keypadTimerMillis.
    //  24 (index 5, loader 18): miniGameTileSprite, cellRunKinds (cell kinds from buildLevelTable),
    //     cellOffsets, cellLimit, cellRunGoals, cellRunWon (won), cellRunLoaded (loaded), lastPassedCell,
    //     cellRunScrollX, cellRunPhase (step), hitCellIndex (hit cell), shared score, laneIndex,
    //     penaltyBase, hitAnimTimer; helpers resetState, checkLevelEnd, computeScore.
    // =====================================================================================

    /**
     * State 22, mini-game index 4: a memory game in a panel over the lower half of the scene.
     * The four pads of miniGameTileSprite (Up/2, Left/4, Right/6, Down/8) light up in a sequence that
     * grows by one pad each round, and the player repeats it. Clearing every round of the
     * sequence wins; a wrong pad loses. memoryGamePhase is the step: 0 intro, 1 showing, 2 input,
     * 3 round cleared, 4 wrong pad, 5 result. Phases: 0 update, 1 paint, 2 enter, 3 leave,
     * 4 resume.
     */
    private void runGame22(int phase, int index) {
        if (phase == 0) {
            if (consumePending()) {
                return;
            }
            if (index != currentIndex) {
                return;
            }
            dispatchState(index - 1, 0);
            // Until the loader (state 17) sets memoryGameLoaded, each update pushes it.
            if (!memoryGameLoaded) {
                pushState(17);
                return;
            }
            switch (memoryGamePhase) {
                case 0:
                    if ((keysPressed & 0x400020) != 0) {
                        memoryGamePhase = 1;
                        cursor = 0;
                        padTicks = 0;
                    }
                    break;
                case 1:
                    // Each pad of the sequence is lit for 6 ticks, then dark for 2.
                    padTicks++;
                    padLit[padSequence[cursor]] = padTicks <= 6;
                    if (padTicks >= 8) {
                        padTicks = 0;
                        if (++cursor >= roundCount) {
                            cursor = 0;
                            memoryGamePhase = 2;
                        }
                    }
                    break;
                case 2: {
                    // A pressed pad stays lit for 3 ticks.
                    if (padTicks > 0 && --padTicks == 0) {
                        for (int i = 0; i < 4; i++) {
                            padLit[i] = false;
                        }
                    }
                    int pad = -1;
                    if ((keysPressed & 0x40004) != 0) {
                        pad = 0;
                    } else if ((keysPressed & 0x80010) != 0) {
                        pad = 1;
                    } else if ((keysPressed & 0x100040) != 0) {
                        pad = 2;
                    } else if ((keysPressed & 0x200100) != 0) {
                        pad = 3;
                    }
                    if (pad >= 0) {
                        for (int i = 0; i < 4; i++) {
                            padLit[i] = false;
                        }
                        if (pad == padSequence[cursor]) {
                            padLit[pad] = true;
                            padTicks = 3;
                            if (++cursor >= roundCount) {
                                roundCount++;
                                padTicks = 10;
                                memoryGamePhase = 3;
                            }
                        } else {
                            padTicks = 16;
                            memoryGamePhase = 4;
                        }
                    }
                    break;
                }
                case 3:
                    // Pause after a cleared round; the last round cleared wins.
                    if (padTicks == 7) {
                        for (int i = 0; i < 4; i++) {
                            padLit[i] = false;
                        }
                    }
                    if (--padTicks <= 0) {
                        if (roundCount > padSequence.length) {
                            memoryGameWon = true;
                            finishStage();
                        } else {
                            cursor = 0;
                            memoryGamePhase = 1;
                        }
                    }
                    break;
                case 4:
                    // The pad that was due blinks, then the round ends as a loss.
                    padLit[padSequence[cursor]] = (padTicks & 2) != 0;
                    if (--padTicks <= 0) {
                        finishStage();
                    }
                    break;
                case 5:
                    processQueuedKeys();
                    if ((keysPressed & 0x408020) != 0) {
                        setPending(4, memoryGameWon);
                        if (playedFromMenu) {
                            pushState(75);
                        } else {
                            if (audioMode == 1) {
                                for (int i = 0; i < miniGameSoundIds.length; i++) {
                                    releaseSound(miniGameSoundIds[i]);
                                }
                            }
                            popTopState();
                            // The follow-up dialogue: winDialogueId after a win, lossDialogueId after a loss;
                            // negative values and 206 mean none.
                            int next = memoryGameWon ? winDialogueId : lossDialogueId;
                            if (next >= 0 && next != 206) {
                                dialogueId = next;
                                pushState(51);
                            }
                        }
                    }
                    return;
            }
            if (memoryGamePhase >= 1 && memoryGamePhase <= 4 && cheatCodeEntered && (keysPressed & 0x400) != 0) {
                memoryGameWon = true;
                finishStage();
            }
            if (memoryGamePhase != 5 && (keysPressed & 0x4000) != 0) {
                stopAudio();
                pushState(27);
            }
        } else if (phase == 1) {
            dispatchState(index - 1, 1);
            if (memoryGameLoaded) {
                // Panel y 106..196 as in game 20: header band, then the body.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(545965);
                graphics.fillRect(0, 125, 176, 71);
                graphics.setColor(2065407);
                graphics.fillRect(0, 107, 176, 16);
                graphics.setColor(16777215);
                graphics.fillRect(0, 106, 176, 1);
                graphics.fillRect(0, 123, 176, 2);
                graphics.fillRect(0, 196, 176, 1);
                textRenderer.drawText(graphics, getText(0, 65) + Math.min(roundCount - 1, padSequence.length), 4, 111, 0, 0);
                textRenderer.drawText(graphics, getText(0, 66) + padSequence.length, 172, 111, 0, 8);
                if (memoryGamePhase == 0) {
                    textRenderer.drawWrapped(graphics, getText(0, 60), 88, 129, 160, 0, 0, 1);
                    if ((frameCounter & 3) < 2) {
                        textRenderer.drawWrapped(graphics, getText(0, 70), 88, 192, 160, 0, 0, 33);
                    }
                } else if (memoryGamePhase == 5) {
                    textRenderer.drawText(graphics, getText(0, memoryGameWon ? 62 : 63), 88, 160, 0, 3);
                } else {
                    // Pads up, left, right and down around (88,160); sequence pad + 4 when lit.
                    for (int i = 0; i < 4; i++) {
                        int x = i == 1 ? 56 : (i == 2 ? 120 : 88);
                        int y = i == 0 ? 139 : (i == 3 ? 181 : 160);
                        if (padLit[i]) {
                            graphics.setColor(15818778);
                            graphics.fillRect(x - 12, y - 9, 24, 18);
                        }
                        graphics.setColor(16777215);
                        graphics.drawRect(x - 12, y - 9, 24, 18);
                        miniGameTileSprite.setSequence(padLit[i] ? i + 4 : i);
                        miniGameTileSprite.setPosition(x, y);
                        miniGameTileSprite.drawClipped(graphics);
                    }
                }
            }
            fillStatusBar(0);
            if (index == currentIndex) {
                graphics.setClip(0, 0, 176, 208);
                if (memoryGamePhase == 5) {
                    drawIconPair(-1, 2);
                } else {
                    drawIconPair(3, -1);
                }
            }
        } else if (phase == 2) {
            // memoryGameLoaded is cleared so the first update pushes the loader.
            memoryGameLoaded = false;
            resetGame22();
            pauseGame();
            clearKeys();
        } else if (phase == 3) {
            if (miniGameTileSprite != null) {
                miniGameTileSprite.release();
                miniGameTileSprite = null;
            }
            resumeGame();
            padSequence = null;
            padLit = null;
            restoreUnitState(0);
            clearUnitPath(0);
        } else if (phase == 4) {
            pauseGame();
            redrawGameHeader = true;
        }
    }

    /**
     * Restarts game 22: a new random sequence of 5 pads (7 on difficulty 1), round 1, and the
     * hero in the mini-game pose, as resetLevel does for game 20.
     */
    private static void resetGame22() {
        winSoundPending = false;
        lossSoundPending = false;
        memoryGameWon = false;
        memoryGamePhase = 0;
        padSequence = new byte[5 + 2 * difficulty];
        for (int i = 0; i < padSequence.length; i++) {
            padSequence[i] = (byte) randomInt(0, 3);
        }
        padLit = new boolean[4];
        roundCount = 1;
        cursor = 0;
        padTicks = 0;
        saveUnitState(0);
        actorSprites[0].setSequence(25);
        actorSprites[0].setFlag(1048576, true);
    }

    /**
     * Ends game 22 (also "give up" in the pause menu): quitting from the intro marks the round
     * cancelled. A win needs memoryGameWon, set by the last cleared round or the # cheat.
     */
    private static void finishStage() {
        if (memoryGamePhase == 0) {
            cancelled = true;
        }
        memoryGamePhase = 5;
        actorSprites[0].setFlag(1048576, false);
        if (memoryGameWon) {
            winSoundPending = true;
            actorSprites[0].setSequence(0);
        } else {
            lossSoundPending = true;
            actorSprites[0].setSequence(26);
        }
    }

    /**
     * State 23, mini-game index 3: whack-a-cell on the keypad, full screen over keypadBackdropSprite, with
     * its own music (sound 19). The grid is keypadGridRows x keypadGridCols cells (keys 1-9, plus * 0 # on
     * difficulties 1 and 2). One cell lights at a time for three keypadGapMillis; pressing its key
     * alone scores the milliseconds left, any other key or no key misses it. After 20 cells the
     * run is won when the points reach scoreThresholds[difficulty]. keypadGamePhase is the step: 0 intro,
     * 1 gap, 2 cell lit, 3 end pause, 4 result. Phases: 0 update, 1 paint, 2 enter, 3 leave,
     * 4 resume.
     */
    private void runGame23(int phase, int index) {
        if (phase == 0) {
            if (consumePending()) {
                return;
            }
            if (index != currentIndex) {
                return;
            }
            dispatchState(index - 1, 0);
            // Until the loader (state 16) sets keypadGameLoaded, each update pushes it.
            if (!keypadGameLoaded) {
                pushState(16);
                return;
            }
            switch (keypadGamePhase) {
                case 0:
                    if ((keysPressed & 0x400020) != 0) {
                        keypadGamePhase = 1;
                        keypadTimerMillis = keypadGapMillis[difficulty];
                        stopAudio();
                        playAudio(19, true, true);
                    }
                    break;
                case 1:
                    // Each tick counts as 71 ms.
                    keypadTimerMillis -= 71;
                    if (keypadTimerMillis <= 0) {
                        if (elapsedRounds >= 20) {
                            stopAudio();
                            keypadTimerMillis = 1000;
                            keypadGamePhase = 3;
                        } else {
                            for (int i = 0; i < cellFlags.length; i++) {
                                cellFlags[i] = 0;
                            }
                            cursorY = randomInt(0, cellFlags.length - 1);
                            cellFlags[cursorY] = 1;
                            elapsedRounds++;
                            keypadTimerMillis = 3 * keypadGapMillis[difficulty];
                            keypadGamePhase = 2;
                        }
                    }
                    break;
                case 2: {
                    keypadTimerMillis -= 71;
                    // Cells 0-8 are keys 1-9 (mask 2 << n), 9 is * (2048), 10 is 0 (1), 11 is # (1024).
                    int mask = cursorY < 9 ? 2 << cursorY : (cursorY == 9 ? 2048 : (cursorY == 10 ? 1 : 1024));
                    int keys = keysPressed & 0xFFF;
                    if (keys != 0 || keypadTimerMillis <= 0) {
                        if (keys == mask && keypadTimerMillis > 0) {
                            cellFlags[cursorY] = 2;
                            keypadPoints += keypadTimerMillis;
                        } else {
                            cellFlags[cursorY] = 3;
                        }
                        cursorY = -1;
                        keypadTimerMillis = keypadGapMillis[difficulty];
                        keypadGamePhase = 1;
                    }
                    break;
                }
                case 3:
                    keypadTimerMillis -= 71;
                    if (keypadTimerMillis <= 0) {
                        endGame23();
                    }
                    break;
                case 4:
                    processQueuedKeys();
                    if ((keysPressed & 0x408020) != 0) {
                        setPending(3, canWin);
                        if (playedFromMenu) {
                            pushState(75);
                        } else {
                            if (audioMode == 1) {
                                for (int i = 0; i < game23SoundIds.length; i++) {
                                    releaseSound(game23SoundIds[i]);
                                }
                            }
                            popTopState();
                            int next = canWin ? winDialogueId : lossDialogueId;
                            if (next >= 0 && next != 206) {
                                dialogueId = next;
                                pushState(51);
                            }
                        }
                    }
                    return;
            }
            if ((keypadGamePhase == 1 || keypadGamePhase == 2) && cheatCodeEntered && (keysPressed & 0x400) != 0) {
                canWin = true;
                endGame23();
            }
            if (keypadGamePhase != 4 && (keysPressed & 0x4000) != 0) {
                stopAudio();
                pushState(27);
            }
        } else if (phase == 1) {
            if (!keypadGameLoaded) {
                return;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(545965);
            graphics.fillRect(0, 0, 176, 208);
            keypadBackdropSprite.drawClipped(graphics);
            graphics.setColor(2065407);
            graphics.fillRect(0, 0, 176, 21);
            graphics.setColor(16777215);
            graphics.fillRect(0, 21, 176, 2);
            textRenderer.drawText(graphics, getText(0, 65) + keypadPoints, 4, 5, 0, 0);
            textRenderer.drawText(graphics, getText(0, 66) + scoreThresholds[difficulty], 172, 5, 0, 8);
            if (keypadGamePhase == 0) {
                textRenderer.drawWrapped(graphics, getText(0, 59), 88, 60, 150, 0, 0, 1);
                if ((frameCounter & 3) < 2) {
                    textRenderer.drawWrapped(graphics, getText(0, 70), 88, 192, 160, 0, 0, 33);
                }
            } else if (keypadGamePhase == 4) {
                drawBorderBox(48, 81, 80, 46);
                textRenderer.drawWrapped(graphics, getText(0, canWin ? 62 : 63), 88, 104, 72, 0, 0, 3);
            } else {
                // Cells left to show, then the grid: lit orange, hit light blue, missed black.
                textRenderer.drawText(graphics, "x " + (20 - elapsedRounds), 88, 26, 0, 1);
                for (int i = 0; i < cellFlags.length; i++) {
                    int x = cellXs[i];
                    int y = cellYs[i];
                    graphics.setColor(cellFlags[i] == 1 ? 15818778 : (cellFlags[i] == 2 ? 2065407 : (cellFlags[i] == 3 ? 0 : 545965)));
                    graphics.fillRect(x - 20, y - 16, 40, 32);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 20, y - 16, 40, 32);
                    textRenderer.drawText(graphics, "123456789*0#".substring(i, i + 1), x, y, 0, 3);
                }
            }
            if (index == currentIndex) {
                if (keypadGamePhase == 4) {
                    drawHudIcons(-1, 2, 0);
                } else {
                    drawHudIcons(3, -1, 0);
                }
            }
        } else if (phase == 2) {
            // keypadGameLoaded is cleared so the first update pushes the loader.
            keypadGameLoaded = false;
            resetGame23();
            pauseGame();
            clearKeys();
        } else if (phase == 3) {
            if (keypadBackdropSprite != null) {
                keypadBackdropSprite.release();
                keypadBackdropSprite = null;
            }
            stopAudio();
            resumeGame();
            cellFlags = null;
            cellXs = null;
            cellYs = null;
        } else if (phase == 4) {
            pauseGame();
            // The game's own music comes back only while cells are being played.
            if (keypadGamePhase == 1 || keypadGamePhase == 2) {
                playAudio(19, true, true);
            }
        }
    }

    /**
     * Restarts game 23: builds the grid for the difficulty (keypadGridRows rows of keypadGridCols cells,
     * 44 x 36 px, centred below the header) and clears the points and counters.
     */
    private static void resetGame23() {
        winSoundPending = false;
        lossSoundPending = false;
        canWin = false;
        keypadGamePhase = 0;
        int rows = keypadGridRows[difficulty == 0 ? 0 : 1];
        int cols = keypadGridCols[difficulty == 0 ? 0 : 1];
        cellFlags = new byte[rows * cols];
        cellXs = new int[rows * cols];
        cellYs = new int[rows * cols];
        for (int i = 0; i < rows * cols; i++) {
            cellXs[i] = 88 - (cols - 1) * 22 + (i % cols) * 44;
            cellYs[i] = 109 - (rows - 1) * 18 + (i / cols) * 36;
        }
        cursorY = -1;
        elapsedRounds = 0;
        keypadPoints = 0;
        keypadTimerMillis = 0;
    }

    /**
     * Ends game 23 (also "give up" in the pause menu): stops its music
     * and shows the result. Quitting from the intro marks the round cancelled. Only a run played
     * to its end (step 3) can win on points; canWin set by the # cheat wins at once.
     */
    private static void endGame23() {
        if (keypadGamePhase == 0) {
            cancelled = true;
        }
        stopAudio();
        if (!canWin) {
            canWin = keypadGamePhase == 3 && keypadPoints >= scoreThresholds[difficulty];
        }
        keypadGamePhase = 4;
        if (canWin) {
            winSoundPending = true;
        } else {
            lossSoundPending = true;
        }
        // In free play (from state 64) no scene hero may exist.
        if (actorSprites[0] != null) {
            actorSprites[0].setFlag(1048576, false);
            actorSprites[0].setSequence(canWin ? 0 : 26);
        }
    }

    /**
     * State 24, mini-game index 5: a full-screen lane run over the cell table of
     * buildLevelTable. The track scrolls left 7 px a tick, one cell every 35 px (plus its
     * offset); a cell of kind k sits in lane (k - 1) % 3, kinds 1-3 are to be caught and 4-6
     * avoided. U and D move the hero (actorSprites[0]) between the three lanes. A caught cell adds
     * to score; a missed good cell or a touched bad one adds 5 to penaltyBase, which computeScore
     * turns into the points shown with the result. After the last cell checkLevelEnd wins with
     * score >= cellRunGoals[difficulty]. cellRunPhase is the step: 0 intro, 1 play, 2 result.
     * Phases: 0 update, 1 paint, 2 enter, 3 leave, 4 resume.
     */
    private void runGame24(int phase, int index) {
        if (phase == 0) {
            if (consumePending()) {
                return;
            }
            if (index != currentIndex) {
                return;
            }
            dispatchState(index - 1, 0);
            // Until the loader (state 18) sets cellRunLoaded, each update pushes it.
            if (!cellRunLoaded) {
                pushState(18);
                return;
            }
            switch (cellRunPhase) {
                case 0:
                    if ((keysPressed & 0x400020) != 0) {
                        cellRunPhase = 1;
                        actorSprites[0].setSequence(25);
                        actorSprites[0].setFlag(1048576, true);
                    }
                    break;
                case 1:
                    if ((keysPressed & 0x40004) != 0 && laneIndex > 0) {
                        laneIndex--;
                    } else if ((keysPressed & 0x200100) != 0 && laneIndex < 2) {
                        laneIndex++;
                    }
                    cellRunScrollX += 7;
                    // lastPassedCell is the last cell that has reached the hero; -1 before the first.
                    while (lastPassedCell < cellLimit && (lastPassedCell + 1) * 35 + cellOffsets[lastPassedCell + 1] <= cellRunScrollX) {
                        int k = cellRunKinds[++lastPassedCell];
                        if (k > 0) {
                            if ((k - 1) % 3 == laneIndex) {
                                hitCellIndex = lastPassedCell;
                                hitAnimTimer = 0;
                                if (k <= 3) {
                                    score++;
                                } else {
                                    penaltyBase += 5;
                                }
                            } else if (k <= 3) {
                                penaltyBase += 5;
                            }
                        }
                    }
                    // The touched cell flies up for 6 ticks; -1 means none.
                    if (hitAnimTimer >= 0 && ++hitAnimTimer > 6) {
                        hitAnimTimer = -1;
                    }
                    actorSprites[0].update();
                    if (cheatCodeEntered && (keysPressed & 0x400) != 0) {
                        cellRunWon = true;
                        checkLevelEnd();
                    } else if (lastPassedCell >= cellLimit) {
                        checkLevelEnd();
                    }
                    break;
                case 2:
                    processQueuedKeys();
                    if ((keysPressed & 0x408020) != 0) {
                        setPending(5, cellRunWon);
                        if (playedFromMenu) {
                            pushState(75);
                        } else {
                            if (audioMode == 1) {
                                for (int i = 0; i < miniGameSoundIds.length; i++) {
                                    releaseSound(miniGameSoundIds[i]);
                                }
                            }
                            popTopState();
                            int next = cellRunWon ? winDialogueId : lossDialogueId;
                            if (next >= 0 && next != 206) {
                                dialogueId = next;
                                pushState(51);
                            }
                        }
                    }
                    return;
            }
            if (cellRunPhase != 2 && (keysPressed & 0x4000) != 0) {
                stopAudio();
                pushState(27);
            }
        } else if (phase == 1) {
            if (!cellRunLoaded) {
                return;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(545965);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(2065407);
            graphics.fillRect(0, 0, 176, 21);
            graphics.setColor(16777215);
            graphics.fillRect(0, 21, 176, 2);
            textRenderer.drawText(graphics, getText(0, 65) + score, 4, 5, 0, 0);
            textRenderer.drawText(graphics, getText(0, 66) + cellRunGoals[difficulty], 172, 5, 0, 8);
            if (cellRunPhase == 0) {
                textRenderer.drawWrapped(graphics, getText(0, 61), 88, 60, 150, 0, 0, 1);
                if ((frameCounter & 3) < 2) {
                    textRenderer.drawWrapped(graphics, getText(0, 70), 88, 192, 160, 0, 0, 33);
                }
            } else {
                // Lanes centred at y 88, 124 and 160; the hero runs at x 30.
                graphics.setColor(8430788);
                graphics.fillRect(0, 106, 176, 1);
                graphics.fillRect(0, 142, 176, 1);
                graphics.setColor(16777215);
                graphics.fillRect(0, 70, 176, 1);
                graphics.fillRect(0, 178, 176, 1);
                for (int i = lastPassedCell + 1; i <= cellLimit; i++) {
                    int x = 30 + i * 35 + cellOffsets[i] - cellRunScrollX;
                    if (x > 190) {
                        break;
                    }
                    int k = cellRunKinds[i];
                    if (k > 0) {
                        int y = 88 + (k - 1) % 3 * 36;
                        graphics.setColor(k <= 3 ? 15818778 : 0);
                        graphics.fillRect(x - 7, y - 7, 14, 14);
                        miniGameTileSprite.setSequence(k - 1);
                        miniGameTileSprite.setPosition(x, y);
                        miniGameTileSprite.drawClipped(graphics);
                    }
                }
                if (hitAnimTimer >= 0 && hitCellIndex >= 0) {
                    int k = cellRunKinds[hitCellIndex];
                    miniGameTileSprite.setSequence(k - 1);
                    miniGameTileSprite.setPosition(30, 88 + (k - 1) % 3 * 36 - hitAnimTimer * 5);
                    miniGameTileSprite.drawClipped(graphics);
                }
                // The hero is drawn here and put back where the scene keeps it.
                SpriteNode hero = actorSprites[0];
                int ox = hero.posX;
                int oy = hero.posY;
                hero.setPosition(30, 100 + laneIndex * 36);
                hero.drawClipped(graphics);
                hero.setPosition(ox, oy);
                if (cellRunPhase == 2) {
                    drawBorderBox(48, 81, 80, 46);
                    textRenderer.drawText(graphics, getText(0, cellRunWon ? 62 : 63), 88, 96, 0, 3);
                    textRenderer.drawText(graphics, getText(0, 65) + computeScore(), 88, 114, 0, 3);
                }
            }
            if (index == currentIndex) {
                if (cellRunPhase == 2) {
                    drawHudIcons(-1, 2, 0);
                } else {
                    drawHudIcons(3, -1, 0);
                }
            }
        } else if (phase == 2) {
            // cellRunLoaded is cleared so the first update pushes the loader.
            cellRunLoaded = false;
            resetState();
            saveUnitState(0);
            pauseGame();
            clearKeys();
        } else if (phase == 3) {
            if (miniGameTileSprite != null) {
                miniGameTileSprite.release();
                miniGameTileSprite = null;
            }
            resumeGame();
            cellRunKinds = null;
            cellOffsets = null;
            restoreUnitState(0);
            clearUnitPath(0);
        } else if (phase == 4) {
            pauseGame();
            redrawGameHeader = true;
        }
    }


    /**
     * The only writer of the game clock: t is an absolute minute count, day 0 starting at minute
     * 0. The hour and the weekday that the screens read follow from it.
     */
    static void setCurrentTime(int t) {
        currentMinute = t;
        currentHour = t % 1440 / 60;
        currentDay = t % 10080 / 1440;
    }

    /**
     * The absolute minute of minuteOfDay on the day dayOffset days from today.
     */
    static int absoluteMinute(int dayOffset, int minuteOfDay) {
        return (currentMinute / 1440 + dayOffset) * 1440 + minuteOfDay;
    }

    /**
     * Time of day of absolute minute t, as hours and two-digit minutes.
     */
    static String formatClock(int t) {
        int minutes = t % 60;
        return new StringBuffer().append(t % 1440 / 60).append(':').append(minutes < 10 ? "0" : "")
                .append(minutes).toString();
    }

    /**
     * Sine of whole degrees scaled by 4096, from the cosine table of 0 to 90 degrees.
     */
    static int sin(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return cosTable[90 - degrees];
        }
        if (degrees <= 180) {
            return cosTable[degrees - 90];
        }
        if (degrees <= 270) {
            return -cosTable[270 - degrees];
        }
        return -cosTable[degrees - 270];
    }

    /**
     * Time of day class of the clock: 0 morning, 1 day, 2 evening (lights on), 3 night.
     */
    static int getTimePeriod() {
        return currentHour < 10 ? 0 : currentHour < 18 ? 1 : currentHour < 21 ? 2 : 3;
    }

    /**
     * Moves the cursor of stack slot index over count rows on the newly pressed keys, with wrap,
     * keeping it inside a page of pageSize rows (no paging when pageSize is not positive).
     * Returns the row on confirm (with the click unless muteSelectClick), -1 on back, -2 otherwise.
     */
    static int handleMenuNavigation(int count, int index, int prevMask, int nextMask, int pageSize) {
        int cursor = cursorPositions[index];
        lastCursor[index] = cursor;
        scrollUp = false;
        scrollDown = false;
        if (count > 0) {
            if ((keysPressed & prevMask) != 0) {
                cursor = (cursor + count - 1) % count;
                scrollUp = true;
            } else if ((keysPressed & nextMask) != 0) {
                cursor = (cursor + 1) % count;
                scrollDown = true;
            }
        }
        cursorPositions[index] = cursor;
        if (pageSize > 0) {
            if (cursor < scrollOffset) {
                scrollOffset = cursor;
            } else if (cursor >= scrollOffset + pageSize) {
                scrollOffset = cursor - pageSize + 1;
            }
        }
        if ((keysPressed & 0x408020) != 0) {
            if (!muteSelectClick) {
                playEffect(2, false);
            }
            return cursor;
        }
        if ((keysPressed & 0x4000) != 0) {
            return -1;
        }
        return -2;
    }

    /**
     * The town map's entries: up, left, 2 and 4 go back, down, right, 8 and 6 go on.
     */
    static int navigateMenu(int count, int index) {
        return handleMenuNavigation(count, index, 0x0C0014, 0x300140, -1);
    }

    /**
     * The modal list of choiceLabels under titleText (no title band when it is null), centred on
     * the screen, with the row of the top state's cursor highlighted.
     */
    void drawMenu() {
        int rows = choiceLabels.length;
        int head = titleText != null ? 21 : 0;
        int height = rows * 19 + 2 + head;
        int y = 104 - (height >> 1);
        if (titleText != null) {
            drawTitledBox(28, y, 120, height, titleText);
        } else {
            drawBorderBox(28, y, 120, height);
        }
        y += 1 + head;
        for (int i = 0; i < rows; i++) {
            if (i == cursorPositions[currentIndex]) {
                graphics.setColor(15818778);
                graphics.fillRect(29, y, 118, 19);
            }
            textRenderer.drawText(graphics, choiceLabels[i], 88, y + 10, 0, 3);
            y += 19;
        }
    }

    /**
     * The soft-key icons: rightIcon at the bottom right, leftIcon at the bottom left, -1 for none
     * (0 back, 1 skip, 2 OK, 3 game menu).
     */
    void drawIconPair(int rightIcon, int leftIcon) {
        graphics.setClip(0, 0, 176, 208);
        if (leftIcon >= 0) {
            hudWidget.setSequence(leftIcon);
            hudWidget.setPosition(0, 208);
            hudWidget.drawClipped(graphics);
        }
        if (rightIcon >= 0) {
            hudWidget.setSequence(rightIcon);
            hudWidget.setPosition(176, 208);
            hudWidget.drawClipped(graphics);
        }
    }

    /**
     * Fills the soft-key strip at the bottom of the screen.
     */
    void fillStatusBar(int color) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);
        graphics.fillRect(0, 197, 176, 11);
    }

    void drawHudIcons(int rightIcon, int leftIcon, int barColor) {
        fillStatusBar(barColor);
        drawIconPair(rightIcon, leftIcon);
    }

    /**
     * A panel with a one-pixel white frame.
     */
    void drawBorderBox(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(545965);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * A framed panel with a 21-pixel title band.
     */
    void drawTitledBox(int x, int y, int width, int height, String title) {
        drawBorderBox(x, y, width, height);
        graphics.setColor(2065407);
        graphics.fillRect(x + 1, y + 1, width - 2, 21);
        textRenderer.drawText(graphics, title, x + (width >> 1), y + 11, 0, 3);
    }

    /**
     * The full-screen frame: white ground, the header with its badge and the title right of it,
     * the left column, and when fillBody the blue panel that the rows are drawn on.
     */
    void drawScreenHeader(String title, boolean fillBody) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        drawClockBadge(0, 0);
        titleFont.drawText(graphics, title, 174, 17, 0, 10);
        graphics.clipRect(0, 34, 33, 160);
        buttonSprite.setPosition(0, 34);
        buttonSprite.drawClipped(graphics);
        graphics.setClip(0, 0, 176, 208);
        if (fillBody) {
            graphics.setColor(545965);
            graphics.fillRect(36, 34, 140, 160);
        }
    }

    /**
     * The 70 by 34 badge at the top left of the full-screen frames.
     */
    void drawClockBadge(int x, int y) {
        graphics.setColor(545965);
        graphics.fillRect(x, y, 70, 34);
    }

    /**
     * The loading label followed by dotCount modulo 4 dots.
     */
    void drawLabelText(SpriteNode font, int dotCount, int x, int y, int anchor, int align) {
        StringBuffer label = new StringBuffer(getText(0, 118));
        for (int i = 0; i < (dotCount & 3); i++) {
            label.append('.');
        }
        font.drawText(graphics, label.toString(), x, y, anchor, align);
    }

    /**
     * The wait box of the short loading states, over the screen below them.
     */
    void drawProgressBar() {
        drawBorderBox(38, 92, 100, 24);
        drawLabelText(textRenderer, frameCounter, 88, 104, 0, 3);
    }

    /**
     * The icon of purchasable item (0 to 3) with its top left corner at (x, y).
     */
    void drawIconButton(int item, int x, int y) {
        optionsSprite.setSequence(item);
        optionsSprite.setPosition(x, y);
        optionsSprite.drawClipped(graphics);
    }

    /**
     * Paints the room of a level into g: the floor diamond of rows by cols cells whose top corner
     * is at (x, y) and the two back walls of height roomWallHeight above it, in the surface colours.
     */
    static void drawBeveledBox(Graphics g, int x, int y, int rows, int cols) {
        int floorY = y + roomWallHeight;
        drawDashedBar(g, colors[1], roomWallHeight, x, y, 8 * rows, false, false);
        drawDashedBar(g, colors[2], roomWallHeight, x, y, 8 * cols, true, false);
        g.setColor(colors[0]);
        int leftX = x - 8 * rows, leftY = floorY + 4 * rows;
        int rightX = x + 8 * cols, rightY = floorY + 4 * cols;
        int bottomX = x + 8 * (cols - rows), bottomY = floorY + 4 * (cols + rows);
        g.fillTriangle(x, floorY, leftX, leftY, rightX, rightY);
        g.fillTriangle(bottomX, bottomY, leftX, leftY, rightX, rightY);
    }


    /**
     * Reads the appointments from page 2 of the current pack (22): a count, then per task the
     * text ids of its description and of the dialogues of step 1, of acceptance and of step 5,
     * the minutes the meeting takes, the character, the place, and the day and minutes of day
     * at which it comes due and at which the meeting is set. actionTable rows keep the five text
     * and minute values and then the absolute start and meeting minutes; appointmentCharacterPlace rows keep
     * the character and the place.
     */
    private static void loadTaskTable() {
        byte[] data = getEntry(2);
        int pos = 1;
        appointmentCount = (short) readUnsignedByte(data, 0);
        actionTable = new int[appointmentCount][7];
        appointmentCharacterPlace = new byte[appointmentCount][2];
        for (int i = 0; i < appointmentCount; i++) {
            for (int k = 0; k < 5; k++, pos += 2) {
                actionTable[i][k] = readUnsignedShort(data, pos);
            }
            appointmentCharacterPlace[i][0] = data[pos++];
            appointmentCharacterPlace[i][1] = data[pos++];
            int start = readUnsignedShort(data, pos);
            int day = readUnsignedByte(data, pos + 2);
            actionTable[i][5] = day * 1440 + start;
            actionTable[i][6] = day * 1440 + readUnsignedShort(data, pos + 3);
            pos += 5;
        }
    }

    /**
     * A new game has no appointment under way and none done.
     */
    private static void resetSchedule() {
        actionActive = 0;
        actionStep = 0;
        actionTarget = -1;
        actionIndex = -1;
        appointmentsDoneMask = 0;
        meetingMinute = 0;
        reminderMinute = 0;
        lastEnd = 0;
        clearTaskTalk();
    }

    /**
     * Runs with every update of the location view. With no appointment under way, the first
     * task not yet done whose time has come and whose meeting is still ahead becomes due (step
     * 1). An agreed appointment (steps 2 to 4) gets its reminder (step 3) an hour before the
     * meeting, lets its character open the meeting dialogue, and turns into a missed one (step 5)
     * when the meeting time passes. A missed one that was answered (step 6) or an accepted
     * meeting (step 7) is done.
     */
    private static void updateSchedule() {
        if (actionActive == 0) {
            for (int i = 0; i < appointmentCount; i++) {
                if ((appointmentsDoneMask & 1 << i) == 0 && currentMinute >= actionTable[i][5]
                        && currentMinute < actionTable[i][6]) {
                    actionActive = 1;
                    actionIndex = (byte) i;
                    actionStep = 1;
                    actionTarget = -1;
                    meetingMinute = actionTable[i][6];
                    reminderMinute = meetingMinute - 60;
                    break;
                }
            }
            return;
        }
        if (actionStep == 6 || actionStep == 7) {
            appointmentsDoneMask |= 1 << actionIndex;
            actionActive = 0;
            actionStep = 0;
            actionTarget = -1;
            lastEnd = currentMinute;
            clearTaskTalk();
            return;
        }
        if (actionStep < 2 || actionStep > 4) {
            return;
        }
        if (currentMinute >= meetingMinute) {
            actionStep = 5;
            clearTaskTalk();
            return;
        }
        if (actionStep == 2 && currentMinute >= reminderMinute) {
            actionStep = 3;
        }
        int unit = appointmentCharacterPlace[actionIndex][0];
        unitTalkDialogue[unit] = actionTable[actionIndex][2];
        unitTalkAppointment[unit] = actionIndex;
    }

    private static void clearTaskTalk() {
        for (int i = 0; i < 9; i++) {
            unitTalkDialogue[i] = -1;
            unitTalkAppointment[i] = -1;
        }
    }

    /**
     * The character of the agreed appointment (steps 2 to 4), or -1.
     */
    private static int appointmentUnit() {
        return actionActive == 1 && actionStep >= 2 && actionStep <= 4 ? appointmentCharacterPlace[actionIndex][0] : -1;
    }

    /**
     * Like checkPairRelation for the agreed appointment: 1 when unit must be at location, 2 when
     * it must not (its character elsewhere, any other unit at its place), 0 otherwise.
     */
    private static int getSlotStatus(int unit, int location) {
        int owner = appointmentUnit();
        if (owner < 0) {
            return 0;
        }
        if (unit == owner) {
            return location == appointmentCharacterPlace[actionIndex][1] ? 1 : 2;
        }
        return location == appointmentCharacterPlace[actionIndex][1] ? 2 : 0;
    }

    /**
     * Like findPairPartner for the agreed appointment: a unit whose timetable place is the
     * appointment's follows the timetable of the appointment's character instead.
     */
    private static int findOtherOwner(int unit, int location) {
        int owner = appointmentUnit();
        return owner >= 0 && unit != owner && location == appointmentCharacterPlace[actionIndex][1] ? owner : -1;
    }
}
