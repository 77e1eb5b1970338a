import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

   // Phase 0 updates, phase 1 paints, phases 2 to 4 reset or resume the screen at stack position d.
   private void dispatch(int p, int d) {
      if(p == 0) {
         this.dispatchState(d - 1, 0);
         if(active) {
            // confirmed2 limits this to once per activation. Phase 2 and the autoPlay branch reset
            // it.
            if(!confirmed2) {
               confirmed2 = true;
               int queued = this.counters[this.selectedSlot];
               this.counters[this.selectedSlot] = 0;
               // queued must be positive and not 206. The slot is zeroed before this check, so a
               // stored value triggers the delay screen only once.
               if(queued != 0 && queued >= 0 && queued != 206) {
                  this.delayTicks = queued;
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

         if(!active) {
            this.pushState(10);
            return;
         }

         if(this.gameWon2) {
            if(byteTableM[levelIndex] != -1) {
               play(byteTableM[levelIndex], true);
            }

            this.gameWon2 = false;
         }

         if(pendingEvent >= 0) {
            actionDone = true;
            cursorIndex = pendingEvent;
         }

         if(actionDone) {
            this.openScene();
            return;
         }

         if(fireHeld) {
            if((this.keyState & 1024) != 0) {
               GameCanvas.setCurrentTime(bannerY + 60);
            } else if((this.keyState & 2048) != 0) {
               GameCanvas.setMoney(money + 25);
            }
         }

         if(backRequested && !fastMode) {
            this.replaceState(37);
            return;
         }

         // choice is used as a 1-based index into byteTableN, intTable4 and byteTableC, so it must
         // be at least 1.
         if(fastMode && active && levelIndex == byteTableN[choice - 1]) {
            GameCanvas.resetLayers();
            if(choice == 4) {
               addLayerEntry(15, -1, 0);
            } else {
               int group = GameCanvas.findObjectByGroup(intTable4[choice - 1]);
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

         if(this.buyPending) {
            this.pushState(32);
            this.buyPending = false;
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
         // aiTurn pass. attackCount of -1 or 0 disables the timeout, so only a positive deadline
         // counts.
         if(((this.keyState2 & 16384) != 0 || bannerY >= attackCount && attackCount > 0) && !aiTurn) {
            boolean unhandled = true;
            if(this.hasSave) {
               if(actionTriggered && actionTypes[currentAction] == 1) {
                  if(actionTimes[currentAction] >= 0 && actionTimes[currentAction] != 206) {
                     this.delayTicks = actionTimes[currentAction];
                     this.pushState(51);
                  }

                  unhandled = false;
               }

               if(unhandled && actionActive == 1) {
                  if(actionStep == 5) {
                     if(actionTable[actionIndex][3] >= 0 && actionTable[actionIndex][3] != 206) {
                        this.delayTicks = actionTable[actionIndex][3];
                        this.pushState(51);
                     }

                     actionStep = 6;
                     actionTarget = actionIndex;
                     unhandled = false;
                  } else if(actionStep == 1) {
                     if(actionTable[actionIndex][1] >= 0 && actionTable[actionIndex][1] != 206) {
                        this.delayTicks = actionTable[actionIndex][1];
                        this.pushState(51);
                     }

                     actionStep = 2;
                     unhandled = false;
                     this.uiSprites[0].setSequence(23);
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
                  infoText = getCachedString(0, entry[0]);
                  difficulty3 = entry[1];
                  this.pushState(34);
                  unhandled = false;
               }

               // Both are cleared whichever branch handled the input, so the next armTimer call
               // sets a fresh deadline and plays the sound again.
               this.hasSave = false;
               attackCount = -1;
            }

            // A timeout that nothing handled pushes no screen; only an actual key press falls
            // through to screen 27.
            if(unhandled && (this.keyState2 & 16384) != 0) {
               this.pushState(27);
            }

            return;
         }

         if(bonusCount2 >= 0) {
            lastCode = bonusCount2;
            this.delayTicks = 209;
            this.pushState(51);
            bonusCount2 = -1;
            return;
         }

         // Adds at most one entry per pass because of the break. A slot qualifies only if it is
         // not the current choice and more than 2880 units have passed since its last entry.
         // Passes are also spaced at least 180 units apart through energy2.
         if(GameCanvas.allFlagsSet() && (bannerY - energy2 > 180)) {
            for(int slot = 1; slot <= 6; ++slot) {
               if(slot != choice && bannerY - baseStats[slot] > 2880) {
                  baseStats[slot] = bannerY;
                  energy2 = bannerY;
                  GameCanvas.enqueue(delays[slot - 1], slot, 1);
                  break;
               }
            }
         }

         // An action still at step 0 or 1 when dawnTime arrives is dropped along with any pending
         // input timer.
         if(actionActive == 1 && actionStep <= 1 && dawnTime <= bannerY) {
            actionActive = 0;
            this.hasSave = false;
            attackCount = -1;
         }

         // Steps 1, 3 and 5 wait for input, so the timer is kept armed on every pass.
         if(actionActive == 1 && (actionStep == 1 || actionStep == 5 || actionStep == 3)) {
            GameCanvas.armTimer();
         }

         // Hysteresis: the flag turns on when any of the 9 levels drops below -10, and stays on
         // until all are back at 0 or above. A level of -5 neither sets nor clears it, so event 35
         // and event 36 are each queued once per crossing.
         if(lowHealth) {
            lowHealth = false;
            for(int i = 0; i < 9; ++i) {
               if(charLevel[i] < 0) {
                  lowHealth = true;
                  break;
               }
            }

            if(!lowHealth) {
               GameCanvas.enqueue(36, byteTableC[choice - 1], 0);
            }
         } else {
            lowHealth = false;
            for(int i = 0; i < 9; ++i) {
               if(charLevel[i] < -10) {
                  lowHealth = true;
                  break;
               }
            }

            if(lowHealth) {
               GameCanvas.enqueue(35, byteTableC[choice - 1], 0);
            }
         }

         if(bannerY >= energy && !lowHealth) {
            GameCanvas.enqueue(34, byteTableC[choice - 1], 2);
            energy = GameCanvas.absoluteMinute(3, 720);
         }

         if(isAllDone() && !actionTriggered && !actionWaiting && actionDeadline < 0) {
            actionDeadline = bannerY + actionDelays[currentAction];
         }

         // A deadline of -1 means none is pending. Once it passes it is consumed, so each action
         // fires only once.
         if(actionDeadline > 0 && bannerY >= actionDeadline) {
            actionTriggered = true;
            actionDeadline = -1;
            // Type 0 may push the delay screen and ends the pass. Type 1 arms the input timer and
            // continues. Other types only mark the action as triggered.
            switch(actionTypes[currentAction]) {
            case 0:
               if(actionTimes[currentAction] >= 0 && actionTimes[currentAction] != 206) {
                  this.delayTicks = actionTimes[currentAction];
                  this.pushState(51);
               }

               return;
            case 1:
               GameCanvas.armTimer();
               break;
            }
         }

         int hour = currentHour;
         if(hour >= 22 && hour < 23 && !bossSpawned) {
            this.delayTicks = 200;
            this.pushState(51);
            bossSpawned = true;
            return;
         }

         if(hour < 23 && hour >= 8) {
            if(hour >= 8 && hour < 23 && fadeIn) {
               int now = GameCanvas.absoluteMinute(-1, 1380);
               // Whole hours left before counter2, rounded down and then raised by one, and stored
               // negated. For example, 125 minutes left gives 125 / 60 + 1 = 3, stored as -3.
               int hours = (counter2 - now) / 60 + 1;
               GameCanvas.initLevel(new byte[]{0, (byte)(hours * -1), 0, 0}, null, -5, getCachedString(0, 64));
               this.pendingReset = true;
               fadeIn = false;
            }
         } else {
            // Unwinds the stack until screen 9 is on top before any of the out-of-hours handling.
            while(menuStack[currentIndex] != 9) {
               this.popState2();
            }

            if(!fastMode) {
               int code;
               // Levels 5 and 0 are also treated as matching, so the comparison wraps around at
               // the ends. The match decides between code 204 and code 205.
               if(levelIndex == byteTableN[choice - 1] || (levelIndex == 5 && byteTableN[choice - 1] == 0) || (levelIndex == 0 && byteTableN[choice - 1] == 5)) {
                  fadeIn = true;
                  code = 204;
               } else {
                  code = 205;
               }

               this.delayTicks = code;
               this.pushState(51);
               fastMode = true;
               return;
            }

            if(autoPlay) {
               if(levelIndex != byteTableN[choice - 1]) {
                  this.selectedSlot = byteTableN[choice - 1];
                  active = false;
                  confirmed2 = false;
               }

               return;
            }
         }

         if(pendingItems > 0) {
            GameCanvas.armTimer();
         }

         // Each entry is {kind, index, threshold}. Kind 2 tests charLevel and kind 3 tests
         // slotValues, and any other kind is ignored. Entries already marked done are skipped.
         if(hitMaps != null) {
            for(int i = 0; i < hitMaps[currentAction].length; ++i) {
               if(actionDone3[i]) {
                  continue;
               }

               switch(hitMaps[currentAction][i][0]) {
               case 2: {
                  byte index = hitMaps[currentAction][i][1];
                  byte threshold = hitMaps[currentAction][i][2];
                  if(charLevel[index] >= threshold) {
                     markDone(i);
                  }
                  break;
               }
               case 3: {
                  byte index = hitMaps[currentAction][i][1];
                  byte threshold = hitMaps[currentAction][i][2];
                  if(slotValues[index] >= threshold) {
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
         aiTurn = false;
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
         } else if(cooldown > 0 && d == this.currentIndex) {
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
            refreshTop = bannerY != lastFrameTime;
            refreshLabel = currentDay != lastZone;
            itemChanged = money != lastItem;
            needsRedraw = needsRedraw || refreshTop || refreshLabel || itemChanged;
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
         if(cooldown > 0 && !autoMode && d == this.currentIndex) {
            this.positionCursor(GameCanvas.pickLayerEntry());
         }

         this.graphics.setClip(0, 0, 176, 208);
         this.graphics.clipRect(0, 0, 176, 208);
         this.drawPanel();
         if(d == this.currentIndex) {
            // Drawn while animTimer is 0 or more, so a value of n shows the label for n + 1
            // frames. A value of -1 hides it.
            if(animTimer >= 0) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 197, 70, 12);
               smallFont.drawText(this.graphics, getCachedString(0, 17), 35, 201, 0, 3);
               --animTimer;
            }

            if(cooldown > 0) {
               int entry = GameCanvas.pickLayerEntry();
               boolean playerChanged = lastPlayer != channelParams[entry][0];
               if(repaintNeeded && !playerChanged) {
                  return;
               }

               this.drawItemCard(entry);
               repaintNeeded = true;
            }
         }
      } else if(p == 2) {
         active = false;
         backRequested = false;
         actionDone = false;
         if(this.cursor2 != null) {
            this.cursor2.setSequence(0);
         }

         GameCanvas.setAllVisible(false);
         autoMode = false;
         inTransition = false;
         confirmed2 = false;
         mode = 0;
         choosing = false;
         aiTurn = false;
         needsRedraw = true;
         repaintNeeded = false;
         animTimer = -1;
         allowSpawn = false;
      } else if(p == 3) {
         GameCanvas.clearObjects();
         backRequested = false;
         actionDone = false;
      } else if(p == 4) {
         needsRedraw = true;
         repaintNeeded = false;
         aiTurn = true;
      }
   }

   private void openScene() {
      actionDone = false;
      // Records whether the scene came from pendingEvent rather than the cursor. A cursorIndex
      // outside 0 to 5 opens nothing.
      answered = pendingEvent >= 0;
      cancelled = false;
      switch(cursorIndex) {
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
    * arming at bannerY 100 gives 105. The sound plays only on the first arm after hasSave is
    * cleared.
    */
   private static void armTimer() {
      if(attackCount == -1) {
         attackCount = bannerY + 5;
      }

      if(!hasSave) {
         play(1, true);
      }

      hasSave = true;
   }

   public static boolean loaded = false;
   public static int tickCount2;
   public static byte[][][] mapLayers = new byte[25][][];
   public static int frameDelay = 50;
   public static int selectedIndex = -1;
   public static int[] initialItems = {1, 2, 11, 12, 17};
   public static int keyState;
   public static int keyState2;
   public static int mode2;
   public Graphics graphics;
   public static int[] menuStack = new int[8];
   public static int currentIndex = 0;
   public SpriteNode audio;
   public static byte[] byteTableC;
   public static String[] itemNames4;
   public static short[] itemPrices;
   public static byte[] byteTableM;
   public static byte[] byteTableN;
   public static int[] intTable4;
   public static int[] delays;
   public static long lastTick = 0L;
   public static int elapsed;
   public static boolean fireHeld = false;
   public static short[] animTimes;
   public static int difficulty3;
   public static String infoText;
   public SpriteNode cursor2;
   private static boolean inTransition;
   private static boolean fullClip;
   public static int scrollX = 0;
   public static int screenWidth = 176;
   public static int screenHeight = 208;
   public static boolean hasSave;
   public static boolean autoPlay;
   public static boolean changed;
   public static boolean cancelled;
   public static int choiceA;
   public static int choiceB;
   public static int fieldWidth;
   public static int enemyCount2;
   public static int selectedSlot;
   public static int bonusCount2;
   public static boolean confirmed;
   public static int cursorIndex;
   public static boolean active;
   public static boolean backRequested;
   public static boolean actionDone;
   public static int[] counters = new int[7];
   public static boolean fastMode;
   public static boolean confirmed2 = false;
   public static boolean pendingReset;
   public static boolean buyPending;
   public static boolean quitFlag;
   public static boolean choosing;
   public static int energy;
   public static boolean lowHealth;
   public static int attackCount;
   public static boolean repaintNeeded;
   public static int lastPlayer;
   public static int counter2;
   public static boolean fadeIn;
   public static boolean bossSpawned;
   public static boolean aiTurn;
   public static int energy2;
   public static int animTimer;
   public static int activeLayers;
   public static int energy3;
   public static int hitLane = -1;
   public static int pendingB;
   private static boolean barsDirty;
   public static int pendingEvent;
   public static byte mode;
   private static int delayTicks;
   public static int lastCode;
   public static int levelIndex;
   private static boolean gameWon2;
   public static boolean allowSpawn;
   public static byte[][] channelParams;
   public static int cooldown;
   public static int bannerY;
   public static int currentHour;
   public static int currentDay;
   public static int[][] actionTable;
   public static byte actionActive;
   public static byte actionTarget;
   public static byte actionIndex;
   public static byte actionStep;
   public static int dawnTime;
   public static boolean needsRedraw;
   public static boolean refreshTop;
   public static boolean refreshLabel;
   public static boolean itemChanged;
   public static int lastFrameTime;
   public static int lastZone;
   public static short lastItem;
   private static SpriteNode smallFont;
   private static short[] slotValues;
   private static short money;
   private static byte[] charLevel;
   private static int[] baseStats;
   private static boolean answered;
   public static int pendingItems;
   public static int choice;
   public static byte[][][] hitMaps;
   public static int[] actionTimes;
   public static byte[] actionTypes;
   public static byte[] actionDelays;
   public static byte currentAction;
   public static boolean[] actionDone3;
   public static boolean actionTriggered;
   public static int actionDeadline;
   public static boolean actionWaiting;
   public static SpriteNode[] uiSprites;
   public static boolean autoMode;
}
