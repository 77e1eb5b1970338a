import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Screen handlers take a phase (0 update, 1 paint, 2 enter, 3 leave, 4 pause) and the screen id.
public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused2 = false;
    public static boolean stateChanged = false;
    public static int stateCount;
    public static int[] stateStack;
    public static byte[][] resourceData;
    public static byte[][][] stringPacks = new byte[25][][];
    public static int[] stringPackSizes = new int[25];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int frameDelay = 50;
    public static int frameStep = 1;
    public static int selectedIndex = -1;
    public static int keysDown;
    public static int keyState2;
    public static int keysReleased;
    public static int lastKeyCode;
    public static int tickCount2;
    public static int animTick2;
    public Graphics graphics;
    public static int currentIndex = 0;
    public static String[] textLines = new String[9];
    private static byte[] dataBuffer;
    private static SpriteNode loadingScreen;
    private static String[] optionNames2;
    public static SpriteNode arrowSprite;
    public static int cursorX;
    public static int cursorY2;
    public static int animState2;
    public static Image background;
    public static Graphics backBuffer;
    public static int screenWidth = 176;
    public static boolean gameOver;
    public static int highScore;
    public static int optionIndex;
    public static int animTick3;
    public static int modeIndex;
    public static int levelIndex;
    public static int scoreValue;
    public static int livesLeft;
    public static int timeLeft;
    public static int bonusPoints;
    public static int stageIndex;
    public static int roundIndex;
    public boolean exitRequested3 = false;
    public static int animTick;
    public static int arrowOffset;
    public static int lastSelection;
    public static int selection;
    private static SpriteNode[] optionBoxes;
    public static boolean dirty;
    private static final int[] levelIds;
    public static boolean[] optionEnabled;
    public static String[] appProperties;
    public static boolean menuActive;
    public static SpriteNode infoBox;
    public static String message;
    public static int textHeight;
    public static int scrollY;
    public static int textY;
    public static int textLimit;
    public static int tickCount;
    private static SpriteNode backdropSprite;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int pendingChoice;
    public static int slotMask;
    public static int[] cursorPositions;
    public static String titleText;
    public static String[] choiceLabels;
    private static SpriteNode textRenderer;
    private static SpriteNode titleFont;
    public static SpriteNode[] uiSprites;

    private void handleEvent2(int phase, int id) {
        if (phase == 0) {
            if (menuActive) {
                if ((keyState2 & 0x100040) != 0) {
                    selection++;
                } else if ((keyState2 & 0x80010) != 0) {
                    selection--;
                } else if ((keyState2 & 0x408020) != 0) {
                    if (optionEnabled[selection]) {
                        dirty = true;
                    }
                } else if ((keyState2 & 0x4000) != 0) {
                    exitRequested3 = true;
                    popState2();
                    return;
                }
                // Four choices wrap around: 0..2 show an entry of optionBoxes, which has only
                // three entries, and 3 shows the separate layout drawn from loadingScreen.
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
                        loadingScreen.setPosition(88, 20);
                        textRenderer.drawTextAligned(graphics, getCachedString(0, 3), 88, 94, 1);
                        textRenderer.drawTextAligned(graphics, getCachedString(0, 4), 88, 104, 1);
                        textRenderer.drawTextAligned(graphics, getCachedString(0, 5), 88, 114, 1);
                        textRenderer.drawTextAligned(graphics, getCachedString(0, 6), 88, 124, 1);
                        loadingScreen.drawClipped(graphics);
                    } else {
                        optionBoxes[selection].setPosition(88, 104);
                        optionBoxes[selection].drawClipped(graphics);
                        textRenderer.drawWrapped(graphics, getCachedString(0, 11 + selection), 88, 195, 136, 24, 12, 3);
                    }
                }
              
                if (optionEnabled[selection]) {
                    // Flashes the highlight box for 4 ticks out of every 8. The box is 60 pixels
                    // wide and centred on x = 88.
                    if ((animTick & 7) < 4) {
                        graphics.setColor(16715792);
                        if (selection < 3) {
                            graphics.fillRect(58, 89, 60, 29);
                            textRenderer.drawWrapped(graphics, getCachedString(0, 7), 88, 104, 60, 29, 12, 3);
                        } else {
                            graphics.fillRect(58, 129, 60, 29);
                            textRenderer.drawWrapped(graphics, getCachedString(0, 8), 88, 144, 60, 29, 12, 3);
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
                    resetKeys();
                    stopAll();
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
                    if (loadingScreen != null) {
                        loadingScreen.release();
                        loadingScreen = null;
                    }
                    closeResource();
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

    // Loads resources one step per update; highScore holds the current step.
    private void handleStartupEvent(int phase, int id) {
        int i;
        if (phase == 0) {
            // Updates the screen underneath first, so it keeps running behind the loader.
            dispatchState(id - 1, 0);
            if (highScore == 1) {
                saveOptions();
                selectSound(1, false);
                loadingScreen = new SpriteNode(0, true);
                closeResource();
            } else if (highScore == 2) {
                selectSound(20, true);
                optionBoxes = new SpriteNode[3];
                optionBoxes[0] = new SpriteNode(levelIds[0], false);
                optionBoxes[1] = new SpriteNode(levelIds[1], false);
                optionBoxes[2] = new SpriteNode(levelIds[2], false);
                closeResource();
            } else if (highScore == 3) {
                appProperties = new String[4];
                optionEnabled = new boolean[4];
                for (i = 0; i < 4; i++) {
                    try {
                        appProperties[i] = ((MIDlet) GloftOC.midlet).getAppProperty(getCachedString(0, 114 + i));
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
            } else if (highScore == 4) {
                popState2();
                stopAll();
            }
            // Steps 0 to 4 run once each. Step 0 only advances the counter, and step 4 pops the
            // loader off the stack.
            highScore++;
        } else {
            if (phase == 1) {
                // Shows progress as the current step out of 4.
                drawProgress(highScore, 4);
                return;
            }
            if (phase == 2) {
                loadTitleText();
                highScore = 0;
                return;
            }
            if (phase != 3) {
                return;
            }
            clearTitleText();
            resetKeys();
            menuActive = true;
        }
    }

    private void handleLevelSelectEvent(int phase, int id) {
        if (phase == 0) {
            // Updates the screen underneath so it keeps running behind this dialog.
            dispatchState(id - 1, 0);
            if (id == currentIndex) {
                infoBox.update();
                if ((keyState2 & 0x408020) != 0){
                    // Pops twice, closing this dialog and the screen beneath it.
                    popState2();
                    popState2();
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
            titleFont.drawText(graphics, getCachedString(0, 88), 88, 75, 0, 3);
            infoBox.drawClipped(graphics);
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            drawHudIcons(-1, 2, 0);
         } else if (phase == 2) {
            pauseGame();
            infoBox = new SpriteNode();
            infoBox.font = uiSprites[0].font;
            infoBox.setSequence(27);
            infoBox.setPosition(88, 140);
            resetKeys();
         } else if (phase == 3) {
            infoBox = null;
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
                if (textY < textLimit || (keyState2 & 0x4000) != 0) {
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
                int y2 = 6;
                graphics.clipRect(0, 6, 176, 192);
                // Java's % keeps the sign of y, hence the negation. For y = -50: y2 = 50 and y3 =
                // 154, so image rows 0..49 fill screen rows 154..203 and image rows 50..203 fill
                // screen rows 0..153.
                if (y < 0) { // background image wraps around, drawn in two pieces
                    y2 = -(y % 204);
                    int y3 = 204 - y2;
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, y3, 176, y2);
                    graphics.drawImage(background, 0, y3 - 0, 20);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, y3 - (204 - y2), 176, 204 - y2);
                    graphics.drawImage(background, 0, (y3 - (204 - y2)) - y2, 20);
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
            message = getCachedString(3, 9);
            for (int i = 1; i <= 8; i++) {
                // Each of the eight credit entries is followed by a "||" separator. Entry 9 comes
                // before them and entry 10 after them.
                message+=new StringBuffer().append(getCachedString(3, i)).append("||").toString();
            }
            message+=getCachedString(3, 10);
            scrollY = 0x0;
            textHeight = textRenderer.drawWrapped(this.graphics, message, 88, scrollY, 176, 0, 12, 0x10000);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 208);
            // Starts the text just below the visible window, whose rows run from 6 to 197 (the
            // clip set in the paint phase).
            textY = 6 + 192;
            // textHeight is used as a count of 12-pixel rows. For textHeight = 30 the credits end
            // once textY falls below -354, with the last row scrolled past the top of the window.
            textLimit = 6 - textHeight * 12;
            tickCount=0;
            scrollY=0;
            // Primes the back buffer with the first row before the first update scrolls anything.
            drawScrollingText();
            playWithDispatch(0, true);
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
        if (scrollY < textHeight) {
             textRenderer.drawCenteredText(backBuffer, message, remainder, 12, scrollY);
        }
        scrollY++;
    }

    private void handleMenuEvent2(int phase, int id) {
        if (phase == 0) {
            if (id == currentIndex) {
                int retval;
                if ((retval = handleMenuNavigation(choiceLabels.length, id,
                        262148, 2097408, -1)) == 0) {
                    // Navigation result 0 resets the stack to screen 41, and result 1 unwinds the
                    // menus. Both mark the game as over.
                    pendingChoice = 0;
                    gameOver = true;
                    resetStack(41);
                } else if (retval == 1) {
                    gameOver = true;
                    unwindMenus();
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
            titleText = getCachedString(0, 90);
            choiceLabels = optionNames2;
            pauseGame();
            resetKeys();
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
            if (id == currentIndex && (keyState2 & 0x400020) != 0) {
                playWithDispatch(2, false);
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
                backdropSprite.setPosition(88, 104);
                backdropSprite.drawClipped(graphics);
                // Blinks the prompt: shown for 8 ticks, hidden for 8.
                if ((animTick2 & 15) < 8) {
                    textRenderer.drawText(graphics, getCachedString(0, 15), 88, 156, 0, 1);
                }
            }
            return;
        }
        if (phase == 2) {
            playWithDispatch(0, true);
        } else {
            // Leaving releases the backdrop only if it is still held, so a second leave does
            // nothing.
            if (phase != 3 || backdropSprite == null) {
                return;
            }
            backdropSprite.release();
            backdropSprite = null;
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
}
