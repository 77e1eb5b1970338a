import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose handlers all take an event code: 0 updates, 1 paints, 2 sets up, 3
 * tears down, and 4 only forces a full redraw. Input is handled only by the state at currentIndex
 * of menuStack. All drawing assumes a 176x208 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static GameCanvas instance;
   public static boolean limitedMenu = false;
   public static boolean active = false;
   public static int currentLevel = -1;
   public static int itemId;
   public static int[] keyCodes;
   public static byte[][] tileData;
   public static InputStream dataStream;
   public static byte[][][] mapLayers = new byte[25][][];
   public static int startTime = (int)System.currentTimeMillis();
   public static int frameDelay = 50;
   public static int frameStep = 1;
   public static int nextIndex = -1;
   private static boolean musicOn;
   public static int[] defaultItems = new int[]{0, 2};
   public static int currentPlayerIndex = -1;
   public static int keysPressed;
   public static int keyState;
   public static int keysReleased;
   public static int animTick2;
   public Graphics graphics;
   public static long lastTick = 0L;
   public static int[] menuStack = new int[8];
   public static int currentIndex = 0;
   public SpriteNode audio;
   public static String[] itemNames2 = new String[9];
   public static byte[] byteTableF;
   public static String[] itemNames4;
   public static String[] optionNames;
   public static boolean busy3;
   private static int phase2;
   public static int focusIndex2 = 0;
   public static long frameTimeDelta = 0L;
   private static String selectedText;
   private static String[] optionNames2;
   private static boolean needsRedraw2;
   private static SpriteNode bannerSprite3;
   private static SpriteNode cursorSprite;
   public static SpriteNode bannerSprite2;
   public static SpriteNode buttonSprite;
   public static SpriteNode arrowSprite;
   private static SpriteNode arrowSprite2;
   /**
    * Index into layers of the corner picture, 1..6 once sliding.
    */
   public static int elapsed;
   public static int animState2;
   public static int animTimer2;
   /**
    * Horizontal step of the corner picture slide, -14 or 14.
    */
   public static int cellHeight;
   /**
    * Current page of the handleEvent3 menu: 0 is the main list, 1 the unlock list.
    */
   public static int cursorY2;
   public static boolean helpShown;
   public static boolean gameOver3;
   public static boolean pendingSlide = false;
   public static boolean slideReady = true;
   public static boolean fireHeld = false;
   public static int comboCount;
   public static int[] comboMasks = new int[]{2048, 4, 16, 64, 256, 1024};
   public static boolean keepPointer = false;
   private static SpriteNode closeButton;
   public static SpriteNode optionsSprite;
   public static Image background;
   public static Graphics backBuffer;
   public static int layoutMode;
   /**
    * Entry ids of the visible rows, parallel to labels2.
    */
   private static byte[] rankData;
   private static String[] labels2;
   public static boolean fastMode;
   public static SpriteNode[] iconSprites;
   public static int totalScore;
   public static int bonusScore;
   private static final int[] iconOrder = new int[]{1, 7, 0, 8};
   public static int lastEvent = -1;
   public static SpriteNode[] cardSprites;
   public static int originX;
   public static int originY;
   public static int delayTicks;
   public static int holdTicks;
   public static int selectedIndex;
   private static SpriteNode[] layers;
   public boolean closeRequested = false;
   public boolean exitRequested2 = false;
   public boolean exitRequested3 = false;
   private static SpriteNode backdropSprite;
   public static int pendingChoice;
   public static SpriteNode hudWidget;
   public static boolean scrollUp;
   public static boolean scrollDown;
   public static boolean busy2;
   /**
    * First visible row of the menu list.
    */
   public static int state;
   public static int[] cursorPositions;
   public static int[] savedCursors;
   public static int[] savedPages;
   public static int[] savedOffsets;
   public static int stackTop;
   public static boolean hasSound;
   public static String titleText;
   public static String[] labels;
   private static SpriteNode smallFont;
   private static SpriteNode textRenderer;
   private static SpriteNode boldFont;
   private static byte[] unlockFlags;
   private static byte[] progressData;
   public static byte[][] boardData;

   /**
    * Restarts the 3-second holds by zeroing both the counter and the pending tick.
    */
   private static void setScreen(int screen) {
      focusIndex2 = screen;
      frameTimeDelta = 0L;
      lastTick = 0L;
   }

   /**
    * Loading sequence. Event 0 runs one phase per call and then moves on, event 1 paints the
    * screen chosen by setScreen, and event 2 warms up media and restarts at phase 0.
    */
   private void dispatchPhase(int event) {
      if(event == 0) {
         switch(phase2) {
         case 0:
            setScreen(0);
            break;
         case 1:
            loadStrings(0, getPageData(5), getPageData(6));
            initFonts();
            closeResource();
            selectSound(0, true);
            selectSound(4, true);
            selectSound(5, true);
            break;
         case 2:
            selectSound(6, true);
            selectSound(8, true);
            selectSound(9, true);
            selectSound(10, true);
            break;
         case 3:
            selectSound(11, true);
            selectSound(12, true);
            selectSound(13, true);
            selectSound(14, true);
            break;
         case 4:
            selectSound(15, true);
            selectSound(16, true);
            selectSound(17, true);
            selectSound(18, true);
            break;
         case 5:
            selectSound(19, true);
            selectSound(20, true);
            selectSound(21, true);
            selectSound(22, true);
            break;
         case 6:
            selectSound(21, true);
            loadStrings(1, getPageData(0), getPageData(7));
            loadStrings(3, getPageData(1), getPageData(8));
            loadStrings(4, getPageData(2), getPageData(9));
            loadStrings(6, getPageData(3), getPageData(10));
            loadStrings(2, getPageData(4), getPageData(11));
            loadStrings(5, getPageData(5), getPageData(12));
            loadStrings(7, getPageData(6), getPageData(13));
            closeResource();
            // Built after group 0 is loaded; handleCommand uses these two strings as its labels.
            optionNames2 = new String[]{getCachedString(0, 0), getCachedString(0, 1)};
            break;
         case 7:
            // stay on this phase until the first screen has shown for 3 seconds
            if(frameTimeDelta < 3000L) {
               --phase2;
            } else {
               setScreen(1);
            }
            break;
         case 8:
            resetOptions();
            loadOptions();
            break;
         case 9:
            selectSound(22, true);
            loadUnitStats();
            loadGameData();
            loadTaskTable();
            boardData = new byte[4][3];
            copyCellMatrix();
            nextHintText();
            break;
         case 10:
            // The names are copied out before group 1 is unloaded after the loop.
            for(int slot = 0; slot < 9; ++slot) {
               itemNames2[slot] = getCachedString(1, slot);
            }

            unloadStrings(1);
            initUnits();
            break;
         case 11:
            // Same 3-second hold as phase 7, timed from setScreen(1).
            if(frameTimeDelta < 3000L) {
               --phase2;
            } else {
               setScreen(2);
            }
            break;
         case 12:
            selectSound(21, true);
            buttonSprite = new SpriteNode(14);
            arrowSprite2 = new SpriteNode(15);
            backdropSprite = new SpriteNode(16, true);
            closeResource();
            break;
         case 13:
            selectSound(10, true);
            bannerSprite3 = new SpriteNode(1, true);
            cursorSprite = new SpriteNode(6);
            this.audio = new SpriteNode(5);
            hudWidget = new SpriteNode(10, true);
            SpriteSheet.acquire(3, false, false);
            optionsSprite = new SpriteNode(4);
            closeResource();
            selectSound(9, true);
            // imageMode is on only while the card and icon sprites are built, and it is off again
            // before each closeResource.
            SpriteSheet.imageMode = true;
            cardSprites = new SpriteNode[4];

            for(int slot = 0; slot < 4; ++slot) {
               cardSprites[slot] = new SpriteNode(11 + slot, true);
            }

            SpriteSheet.imageMode = false;
            closeResource();
            selectSound(9, true);
            SpriteSheet.imageMode = true;
            iconSprites = new SpriteNode[4];

            for(int slot = 0; slot < 4; ++slot) {
               iconSprites[slot] = new SpriteNode(iconOrder[slot], true);
               iconSprites[slot].setPosition(0, 0);
               iconSprites[slot].setSequence(0);
               iconSprites[slot].update();
            }

            SpriteSheet.imageMode = false;
            closeResource();
            break;
         case 14:
            loadSoundData();
            // Players are preloaded only when frameStep is 1.
            if(frameStep == 1) {
               preloadPlayers(defaultItems);
            }
            break;
         case 15:
            // Phase 15 never advances by counting. replaceState(42) ends the sequence once more
            // than 3 seconds have passed since setScreen(2).
            if(frameTimeDelta > 3000L) {
               replaceState(42);
            }
            break;
         default:
            break;
         }

         if(phase2 != 15) {
            ++phase2;
         }

         // Time is added after the phase's work. Because setScreen zeroed lastTick, the call that
         // switches screens adds nothing.
         frameTimeDelta += lastTick;
         System.gc();
         return;
      }

      if(event == 1) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(0, 0, 176, 208);
         switch(focusIndex2) {
         case 0:
            graphics.drawImage(background, 0, 0, 20);
            return;
         case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // 88,104 is the centre of the 176x208 screen.
            textRenderer.drawWrapped(graphics, getCachedString(3, 11), 88, 104, 156, 188, 12, 3);
            return;
         case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            textRenderer.drawWrapped(graphics, getCachedString(3, 12), 88, 104, 156, 188, 12, 3);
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
            Player player = Manager.createPlayer(input = new ByteArrayInputStream(header), "audio/x-wav");
            player.close();
            System.gc();
         } catch (Exception error) {
            ;
         }

         // Media failures are ignored, and loading restarts at phase 0 in either case.
         phase2 = 0;
      }

   }

   /**
    * Two-option prompt. Choosing option 0 sets musicOn. The update after a choice replaces this
    * state with 74, so the frame between paints label text instead of the menu.
    */
   private void handleCommand(int event, int index) {
      if(event == 0) {
         if(index == currentIndex) {
            if(busy3) {
               replaceState(74);
               return;
            }

            int choice;
            if((choice = handleMenuNavigation(labels.length, index, 262148, 2097408, -1)) >= 0) {
               musicOn = choice == 0;
               busy3 = true;
               return;
            }
         }
      } else if(event == 4) {
         needsRedraw2 = true;
      } else if(event == 1) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         if(busy3) {
            drawLabelText(textRenderer, animTick2, 88, 104, 0, 1);
            return;
         }

         drawMenu();
         drawIconPair(-1, 2);
      } else if(event == 2) {
         selectedText = getCachedString(0, 2);
         // The cursor starts on the option matching musicOn, which is read before it is cleared
         // below.
         cursorPositions[index] = musicOn?0:1;
         busy3 = false;
         needsRedraw2 = true;
         titleText = selectedText;
         labels = optionNames2;
         musicOn = false;
      } else if(event == 3) {
         titleText = null;
         labels = null;
         selectedText = null;
      }

   }

   private void handleEvent3(int event, int index) {
      if(event == 0) {
         if(index == currentIndex) {
            if(!gameOver3) {
               this.pushState(65);
            } else {
               if(exitRequested3) {
                  this.playWithDispatch(0, true);
                  exitRequested3 = false;
               }

               keepPointer = false;
               // slide animation of the picture in the top right corner
               switch(animState2) {
               // Picks the next picture, cycling elapsed through 1..6. It starts at x 176 for a
               // leftward slide or at x 36 for a rightward one.
               case 0:
                  animState2 = 1;
                  animTimer2 = -1;
                  pendingSlide = false;
                  slideReady = true;
                  ++elapsed;
                  if(elapsed > 6) {
                     elapsed = 1;
                  }

                  randomizeOffset();
                  if(cellHeight < 0) {
                     layers[elapsed].setPosition(176, 80);
                  } else {
                     layers[elapsed].setPosition(36, 80);
                  }
                  break;
               case 1:
                  SpriteNode sliding;
                  (sliding = layers[elapsed]).setPosition(sliding.posX + cellHeight, sliding.posY);
                  if(animTimer2 >= 5) {
                     animState2 = 2;
                     animTimer2 = -1;
                     // At rest the picture is drawn once into backBuffer (pendingSlide) and is no
                     // longer painted on screen every frame (slideReady false).
                     pendingSlide = true;
                     slideReady = false;
                     sliding.setPosition(106, 80);
                  }
                  break;
               case 2:
                  // Holds for 31 updates, because animTimer2 counts up from 0 after the -1 reset.
                  if(animTimer2 >= 30) {
                     animState2 = 3;
                     // pendingSlide together with animState2 3 makes the next paint cover the
                     // picture in backBuffer with closeButton without redrawing it. slideReady
                     // paints the moving picture on screen again.
                     pendingSlide = true;
                     slideReady = true;
                     animTimer2 = -1;
                     randomizeOffset();
                  }
                  break;
               case 3:
                  SpriteNode leaving;
                  (leaving = layers[elapsed]).setPosition(leaving.posX + cellHeight, leaving.posY);
                  if(animTimer2 >= 5) {
                     animState2 = 0;
                  }
                  break;
               default:
                  break;
               }

               ++animTimer2;
               // busy2 is true only during the handleMenuNavigation call below. It is set when the
               // cursor is on entry 3 of page 0 or on a locked entry of page 1.
               if(rankData[cursorPositions[index]] == 3 && cursorY2 == 0 || cursorY2 == 1 && unlockFlags[cursorPositions[index]] != 1) {
                  busy2 = true;
               }

               int choice = handleMenuNavigation(rankData.length, index, 262148, 2097408, 6);
               if(cursorY2 == 1) {
                  choice = this.resolveSelection(true, choice, index);
               }

               // Scrolling cuts the cycle short. A leaving picture is replaced by the next one,
               // and the picture is shown at rest with the hold restarted.
               if(scrollUp || scrollDown) {
                  if(animState2 == 3) {
                     ++elapsed;
                     if(elapsed > 6) {
                        elapsed = 1;
                     }
                  }

                  animState2 = 2;
                  animTimer2 = -1;
                  layers[elapsed].setPosition(106, 80);
               }

               busy2 = false;
               if(choice == -1) {
                  if(cursorY2 == 1) {
                     popMenu();
                     this.exitRequested3 = true;
                  }
               } else if(choice >= 0) {
                  switch(cursorY2) {
                  case 0:
                     // choice is a row, and rankData maps it to an entry id. The cases below
                     // therefore stay valid however many rows loadMenu hid.
                     switch(rankData[choice]) {
                     case 0:
                        selectedIndex = -1;
                        fastMode = false;
                        pendingChoice = 0;
                        resetStack(41);
                        break;
                     case 1:
                        selectedIndex = -1;
                        fastMode = false;

                        for(int slot = 0; slot < progressData.length; ++slot) {
                           progressData[slot] = 0;
                        }

                        // With a save record this goes to state 58 with closeRequested set.
                        // progressData has been zeroed in both cases.
                        if(hasSaveRecord()) {
                           this.closeRequested = true;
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
                           this.playWithDispatch(0, true);
                        } else {
                           stopAll();
                        }

                        needsRedraw2 = true;
                        break;
                     case 4:
                        helpShown = true;
                        keepPointer = true;
                        this.pushState(66);
                        break;
                     case 5:
                        this.pushState(4);
                        break;
                     case 6:
                        this.pushState(5);
                        break;
                     case 7:
                        stopAll();
                        this.exitRequested2 = true;
                        this.pushState(58);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1:
                     // Only unlocked entries open. pushMenu(-1) records the page 1 position
                     // without reloading, so a later popMenu comes back to this row.
                     byte entry = rankData[choice];
                     if(unlockFlags[entry] == 1) {
                        selectedIndex = entry;
                        pushMenu(-1);
                        this.pushState(64);
                     }
                     break;
                  default:
                     break;
                  }
               }
            }

            // key sequence check; completing comboMasks in order sets fireHeld
            if(!fireHeld) {
               // comboCount grows only while fireHeld is false and stops at comboMasks.length, so
               // the index stays in range. Frames with no key keep the count, and any non-matching
               // key restarts it.
               if((keyState & comboMasks[comboCount]) != 0) {
                  ++comboCount;
                  if(comboCount >= comboMasks.length) {
                     fireHeld = true;
                     needsRedraw2 = true;
                     this.playWithDispatch(9, true);
                     loadMenu(cursorY2);
                  }
               } else if(keyState != 0) {
                  comboCount = 0;
               }
            }

            // After the combo, the 1024 key on page 1 unlocks all six entries. popMenu then
            // pushMenu(1) rebuilds the page so the labels read the new flags, and the saved page 0
            // position is kept.
            if(fireHeld && cursorY2 == 1 && (keyState & 1024) != 0) {
               for(int slot = 0; slot < 6; ++slot) {
                  unlockFlags[slot] = 1;
               }

               popMenu();
               pushMenu(1);
               this.resolveSelection(false, 0, index);
               return;
            }
         }
      } else if(event == 4) {
         needsRedraw2 = true;
         if(exitRequested3) {
            this.playWithDispatch(0, true);
            exitRequested3 = false;
            return;
         }
      } else if(event == 1) {
         if(index == currentIndex) {
            boolean anyUnlocked = false;
            if(cursorY2 == 1) {
               for(int slot = 0; slot < 6; ++slot) {
                  if(unlockFlags[slot] == 1) {
                     anyUnlocked = true;
                     break;
                  }
               }
            }

            int lineY = 94;
            // At most six rows are shown, starting at scroll offset state and spaced 16 pixels
            // from y 94. Row state+2 sits at y 126.
            int end = Math.min(state + 6, rankData.length);
            if(needsRedraw2 || scrollUp || scrollDown) {
               backBuffer.setClip(0, 0, 176, 208);
               backBuffer.clipRect(0, 0, 176, 208);
               if(needsRedraw2) {
                  backBuffer.setColor(16777215);
                  backBuffer.fillRect(0, 0, 176, 208);
                  backBuffer.setColor(0);
                  backBuffer.fillRect(0, 0, 106, 80);
                  // Centres the banner in the 106x80 black box; 53 and 40 are its half sizes.
                  bannerSprite2.setPosition(53 - (bannerSprite2.font.getWidth() >> 1), 40 - (bannerSprite2.font.getHeight() >> 1));
                  bannerSprite2.drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 83, 33, 125);
                  buttonSprite.setPosition(0, 83);
                  buttonSprite.drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 0, 176, 208);
               }

               backBuffer.setColor(545965);
               backBuffer.fillRect(36, 83, 140, 125);
               if(cursorY2 == 1 && !anyUnlocked) {
                  textRenderer.drawWrapped(backBuffer, getCachedString(0, 113), 106, 145, 140, 83, 16, 3);
               } else {
                  for(int row = state; row < end; ++row) {
                     String label = labels2[row];
                     byte entry = rankData[row];
                     // Entry 3's label is a template. Its one argument is string 77 or 78,
                     // depending on musicOn.
                     if(cursorY2 == 0 && entry == 3) {
                        String[] args;
                        (args = new String[1])[0] = getCachedString(0, musicOn?77:78);
                        label = formatTemplate(label, args);
                     }

                     if(cursorPositions[index] == row) {
                        Graphics target;
                        int color;
                        if(cursorY2 == 0 && entry == 4) {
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
                     if(cursorY2 == 1 && unlockFlags[entry] == 0) {
                        font = smallFont;
                     }

                     if(cursorY2 == 0 && entry == 4) {
                        font = cursorPositions[index] == row?textRenderer:boldFont;
                     }

                     font.drawText(backBuffer, label, 44, lineY + 3, 0, 20);
                     lineY += 16;
                  }

                  if(state > 0) {
                     arrowSprite2.setSequence(5);
                     arrowSprite2.setPosition(106, 85);
                     arrowSprite2.setFlag(4, true);
                     arrowSprite2.drawClipped(backBuffer);
                     arrowSprite2.setFlag(4, false);
                  }

                  if(end < rankData.length) {
                     arrowSprite2.setSequence(5);
                     arrowSprite2.setPosition(106, 209);
                     arrowSprite2.setFlag(7, true);
                     arrowSprite2.drawClipped(backBuffer);
                     arrowSprite2.setFlag(7, false);
                  }
               }

               if(fireHeld) {
                  textRenderer.drawText(backBuffer, getCachedString(0, 91), 53, 2, 0, 1);
               }
            }

            if(pendingSlide || needsRedraw2) {
               pendingSlide = false;
               closeButton.setPosition(106, 0);
               closeButton.drawClipped(backBuffer);
               // The picture goes into backBuffer only outside state 3. On a full redraw it goes
               // in only at rest in state 2, since in states 0 and 1 it is painted directly on
               // screen each frame.
               if((!needsRedraw2 || needsRedraw2 && animState2 == 2) && animState2 != 3) {
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(106, 0, 70, 80);
                  layers[elapsed].drawClipped(backBuffer);
                  backBuffer.setClip(0, 0, 176, 208);
                  backBuffer.clipRect(0, 0, 176, 208);
               }
            }

            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.drawImage(background, 0, 0, 20);
            // needsRedraw2 is cleared only here, after both layers were repainted. A redraw
            // request therefore survives until a paint of the top state.
            if(slideReady || needsRedraw2) {
               graphics.setClip(0, 0, 176, 208);
               graphics.clipRect(106, 0, 70, 80);
               layers[elapsed].drawClipped(graphics);
               graphics.setClip(0, 0, 176, 208);
               graphics.clipRect(0, 0, 176, 208);
               needsRedraw2 = false;
            }

            int hintY = 94;
            if(cursorY2 == 0) {
               for(int row = state; row < end; ++row) {
                  String label = labels2[row];
                  byte entry = rankData[row];
                  // blinking marker next to entry 4 until it has been opened
                  if(cursorY2 == 0 && entry == 4 && !helpShown && (animTick2 & 7) < 4) {
                     int width = textRenderer.measureText(label);
                     arrowSprite.setSequence(0);
                     arrowSprite.setPosition(44 + width + 2, hintY + 6);
                     arrowSprite.drawClipped(graphics);
                     break;
                  }

                  hintY += 16;
               }
            }

            if(cursorY2 == 1 && !anyUnlocked) {
               if((animTick2 & 3) < 2) {
                  textRenderer.drawText(graphics, getCachedString(0, 71), 106, 192, 0, 33);
               }
            } else {
               int cursorY = 94 + (cursorPositions[index] - state) * 16;
               graphics.setColor(16777215);
               graphics.fillRect(0, cursorY, 33, 13);
               int baseX;
               int swing;
               // The arrow bobs over 8 ticks: x runs 20, 21, 22, 23, then 24, 23, 22, 21.
               if((animTick2 & 7) < 4) {
                  baseX = 20;
                  swing = animTick2 & 3;
               } else {
                  baseX = 20;
                  swing = 4 - (animTick2 & 3);
               }

               int arrowX = baseX + swing;
               arrowSprite2.setSequence(0);
               arrowSprite2.setPosition(arrowX, cursorY + 6);
               arrowSprite2.drawClipped(graphics);
            }

            if(index == currentIndex) {
               // Page 1 with nothing unlocked draws no icons.
               int leftIcon;
               switch(cursorY2) {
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
         animTimer2 = 0;
         animState2 = 0;
         elapsed = 0;
         // hasSound false means the menu is re-entered, so popMenu restores the page, cursor and
         // scroll saved by the last pushMenu. Otherwise the stack is cleared and page 0 starts at
         // the top. elapsed 0 makes the first slide show layers[1].
         if(hasSound) {
            stackTop = 0;
            loadMenu(0);
            cursorPositions[index] = 0;
            state = 0;
         } else {
            popMenu();
         }

         needsRedraw2 = true;
         gameOver3 = false;
         comboCount = 0;
         resetKeys();
      } else if(event == 3) {
         if(bannerSprite2 != null) {
            bannerSprite2.release();
            bannerSprite2 = null;
         }

         if(closeButton != null) {
            closeButton.release();
            closeButton = null;
         }

         // arrowSprite is kept when entry 4 set keepPointer. The next menu update clears
         // keepPointer again.
         if(!keepPointer && arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
         }
      }

   }

   private static void randomizeOffset() {
      cellHeight = randomInt(0, 1) == 0?-14:14;
   }

   /**
    * Saves the cursor, page and scroll of the top state one level up; slot 0 is never written
    * here. A page of -1 keeps the current page loaded.
    */
   private static void pushMenu(int page) {
      ++stackTop;
      savedCursors[stackTop] = cursorPositions[currentIndex];
      savedPages[stackTop] = cursorY2;
      savedOffsets[stackTop] = state;
      if(page != -1) {
         loadMenu(page);
      }

   }

   /**
    * Call only after a matching pushMenu. The page is reloaded first because loadMenu resets
    * cursor and scroll, and only then are the saved values put back.
    */
   private static void popMenu() {
      loadMenu(savedPages[stackTop]);
      cursorPositions[currentIndex] = savedCursors[stackTop];
      state = savedOffsets[stackTop];
      --stackTop;
   }

   /**
    * Rebuilds the visible rows for a page. Page 0 is the main list, and any other value gives the
    * six-entry unlock list.
    */
   private static void loadMenu(int page) {
      cursorY2 = page;
      if(cursorY2 == 0) {
         boolean hasSave = hasSaveRecord();
         // Counts 9 entries, minus entry 8, minus entry 0 without a save, minus entry 4 in the
         // limited menu. That gives 8 rows with a save and the full menu, and 6 with neither.
         int count = 9;
         if(!hasSave) {
            --count;
         }

         --count;
         if(limitedMenu) {
            --count;
         }

         rankData = new byte[count];
         labels2 = new String[count];
         int slot = 0;

         // entry 0 needs a save record, entry 4 is hidden in the limited menu, entry 8 is never listed
         for(int entry = 0; entry < 9; ++entry) {
            if(entry != 0 && entry != 8 && entry != 4 || entry == 0 && hasSave || entry == 4 && !limitedMenu) {
               rankData[slot] = (byte)entry;
               labels2[slot] = itemNames4[entry];
               ++slot;
            }
         }
      } else {
         rankData = new byte[6];
         labels2 = new String[6];

         for(int entry = 0; entry < 6; ++entry) {
            rankData[entry] = (byte)entry;
            String[] target;
            int slot;
            String label;
            // Locked entries show string 112 instead of their name, and rankData keeps the entry
            // id in both cases.
            if(unlockFlags[entry] == 1) {
               target = labels2;
               slot = entry;
               label = optionNames[entry];
            } else {
               target = labels2;
               slot = entry;
               label = getCachedString(0, 112);
            }

            target[slot] = label;
         }
      }

      // Every page load starts at the top row and forces a full redraw.
      cursorPositions[currentIndex] = 0;
      state = 0;
      needsRedraw2 = true;
   }

   /**
    * Sends event 3 to each state above the nearest state 1 and drops it from the stack. If state 1
    * is found, it is left and pushed again with hasSound false, so handleEvent3's setup pops the
    * saved menu. With no state 1 present, the stack restarts at 0 and state 1 is pushed fresh.
    */
   private void returnToMainMenu() {
      while(currentIndex > 0 && menuStack[currentIndex] != 1) {
         dispatchEvent(currentIndex, 3);
         --currentIndex;
      }

      if(menuStack[currentIndex] != 1) {
         currentIndex = 0;
         this.pushState(1);
      } else {
         dispatchEvent(currentIndex, 3);
         --currentIndex;
         hasSound = false;
         this.pushState(1);
         hasSound = true;
      }

      // Makes the next menu update, or event 4, call playWithDispatch(0, true).
      this.exitRequested3 = true;
   }

   /**
    * Keeps the page 1 cursor off locked entries. navigating is true for a normal update, with
    * choice taken from handleMenuNavigation, and false right after the page opens. Returns choice,
    * or -1 to leave the page. keyState is never left changed.
    */
   private int resolveSelection(boolean navigating, int choice, int index) {
      boolean anyUnlocked = false;

      for(int slot = 0; slot < 6; ++slot) {
         if(unlockFlags[slot] == 1) {
            anyUnlocked = true;
            break;
         }
      }

      int restoredKeys;
      if(navigating) {
         if(!anyUnlocked) {
            // With nothing unlocked, any key backs out with -1. The 0x400 key is the exception
            // once fireHeld is set, so the unlock-all check after the combo still finds cursorY2
            // at 1.
            if(keyState != 0 && (!fireHeld || (keyState & 0x400) == 0)) {
               choice = -1;
            }

            return choice;
         }

         if(choice != -2) {
            return choice;
         }

         int previousKeys = keyState;
         // If no bit of 0x3c0154 is held, the 0x300140 bits are added so the navigation calls
         // below keep stepping. The loop can only end because anyUnlocked guaranteed an unlocked
         // entry. keyState is restored before returning.
         if((keyState & 0x3c0154) == 0) {
            keyState |= 0x300140;
         }

         // move on until the cursor rests on an unlocked entry
         while(unlockFlags[cursorPositions[index]] != 1) {
            handleMenuNavigation(rankData.length, index, 262148, 2097408, 6);
         }

         restoredKeys = previousKeys;
      } else {
         if(!anyUnlocked) {
            return choice;
         }

         int previousKeys = keyState;
         // 3146048 equals the 0x300140 mask above. It steps the cursor from its row to the first
         // unlocked entry, which the check above ensures exists.
         keyState = 3146048;

         while(unlockFlags[cursorPositions[index]] != 1) {
            handleMenuNavigation(rankData.length, index, 262148, 2097408, 6);
         }

         restoredKeys = previousKeys;
      }

      keyState = restoredKeys;
      return choice;
   }
}
