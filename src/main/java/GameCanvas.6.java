import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas
extends FullCanvas
implements Runnable {

  public static boolean loaded = false;
  public static int selectedIndex = -1;
  public static int frameCount;
  public static byte[][][] resourceFrames = new byte[25][][];
  public static int[][] resourceOffsets = new int[25][];
  public static int[] resourceCounts = new int[25];
  public static byte[][] cachedBytes = new byte[8][];
  public static short[][] cachedShorts = new short[8][];
  public static String[][] cachedStrings = new String[8][];
  public static int startTime = (int) System.currentTimeMillis();
  public static int frameDelay = 50;
  public static int frameStep = 1;
  public static boolean soundPlaying = false;
  public static int lastSoundIndex = -1;
  private static Player music = null;
  public static int[] initialItems = {1, 2, 11, 12, 17};
  public static int[] cellCodes = {10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3, 3, 10, 10, 1, 1, 3, 1, 10};
  public static int lastKeyCode;
  public static int keyState;
  public static int keyState2;
  public static int keyRepeat;
  public static int tick;
  public static int subTick;
  public static int animTick;
  public static boolean menuRequested = false;
  public Graphics graphics;
  public static long lastFrameTime = 0L;
  /**
   * Eight entries. currentIndex points at the top, as the checks against state 27 show.
   */
  public static int[] stateStack = new int[8];
  public static int currentIndex = 0;
  public String statusText;
  public boolean finished = false;
  public static String[] itemNames;
  public static String[] dayNames;
  private static byte[] baseValues;
  private static byte[] kindTable;
  public static String[] unitNames;
  public static byte[] byteTableD;
  public static short[] slotCosts;
  public static short[] goldCosts;
  public static byte[] byteTableM;
  public static int mapWidth;
  public static int mapHeight;
  public static byte[] levels;
  public static short[] animTimes;
  public static short[] baseCosts;
  public static byte[][] frameData;
  public static short[][] levelTable;
  public int scrollOffset;
  public static int counter;
  public static Image bonusStar;
  public SpriteNode cursor2;
  private static boolean hideScreen;
  private static SpriteNode cursorSprite2;
  private static boolean needsRedraw;
  public static boolean drawPaused;
  public static boolean dawnTime;
  public static int cameraOffsetX = 0;
  public static int scrollX = 0;
  /**
   * 176 by 208 is restored by handleEvent4 on setup. Centres 88 and 104 used elsewhere derive from
   * it.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  public int focusIndex;
  public static boolean bonusUnlocked;
  public static boolean eventAcknowledged;
  public static boolean autoPlay;
  public static boolean cancelled;
  public static int availableMoves;
  public static int focusX;
  public static int focusY;
  public static int selectedRow;
  public static int previousLevel;
  public static int fastMode;
  public static int loadPhase;
  public static int cursorX;
  public static int menuOffset;
  public static int optionIndex;
  private static boolean messageReady;
  private static boolean canProceed;
  private static boolean actionDone2;
  private static boolean affordChecked;
  private static boolean messageCancelled;
  private static byte currentKind;
  private static short actionTicks;
  private static int savedX;
  private static int savedY;
  private static SpriteNode animSprite;
  private static int wakeTime;
  private static String messageText;
  public static boolean busy;
  public static byte[] actionCosts;
  public static byte[] actionFlags;
  public static byte[] byteTableS4;
  private static int tickCount2;
  private static boolean showSplash;
  private static byte[] pendingRewards;
  private static byte[] pendingSlots;
  private static short pendingPrice;
  private static boolean soundWasOn;
  public static byte[] currentScript;
  public static boolean eventPending;
  public static int blockCount;
  private static int currentPlayer;
  /**
   * Indexed [param1][param2] by computeSkillValue: 9 rows of 6.
   */
  private static byte[][] skillLevels = new byte[9][6];
  public static int offsetX;
  public static int offsetY;
  public static boolean sceneReady;
  public static boolean choiceActive;
  public static boolean freeMode;
  public static boolean inSelection;
  public static int counter2;
  public static int counter3;
  private static boolean goalReached;
  public static int animState;
  public static int pendingEvent;
  public static byte mode;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static String dialogText;
  private static int delayTicks;
  public static boolean eventContinues;
  public static int[] actionQueue;
  public static int unitCount;
  public static SpriteNode[] enemies;
  public static int levelIndex;
  public static boolean allowSpawn;
  public static byte[][] channelParams;
  public static int bannerY;
  public static int currentHour;
  public static byte actionActive;
  public static byte actionTarget;
  public static byte actionStep;
  public static int deadline;
  private static short[] slotValues;
  private static short money;
  private static byte[] clearedFlags;
  private static byte[] charLevel;
  private static int[] baseStats;
  private static byte[] deltas;
  public static int accessMask;
  private static boolean victory;
  public static int choice;
  public static byte[][][] mapLayers;
  public static byte currentAction;
  public static boolean[] actionDone3;
  public static SpriteNode[] uiSprites;
  public static int[] spriteX;
  public static int[] spriteY;
  public static int[] attackTargets;
  public static byte[] itemIcons;
  public static int[] objectLayers;
  public static boolean autoMode;
  public static int[] objectGroups;

  /**
   * param1 picks the phase. 0 runs logic, 1 draws, 2 allocates sprites and resets camera and
   * screen size, 3 releases objects, unit 0 and the layers.
   */
  private void handleEvent4(int param1, int param2) {
    if(param1 == 0) {
      if(menuRequested) {
        // Keeps state 27 from being pushed twice while it is already on top. The request is
        // cleared either way.
        if(stateStack[currentIndex] != 27) {
          stopAll();
          pushState(27);
        }
        menuRequested = false;
        return;
      }
      if(!hideScreen) {
        // Subtracting 71 per frame drops below zero about every 21 frames (1500 / 71 ≈ 21.1). The
        // overshoot carries into the next cycle.
        this.focusIndex -= 71;
        // a full cycle of 1500 advances the game clock by one minute
        if(this.focusIndex < 0 || GameCanvas.dawnTime) {
          // When dawnTime forces a step, a non-negative counter is first reduced modulo 1500, so
          // adding 1500 keeps it below 3000.
          if(this.focusIndex >= 0) {
            this.focusIndex %= 1500;
          }
          this.focusIndex += 1500;
          setCurrentTime(GameCanvas.bannerY + 1);
        }
        GameCanvas.dawnTime = false;
      }
      // Only the top of the stack moves on. Level 6 goes to state 62, all others to state 9.
      if(param2 == currentIndex) {
        if(GameCanvas.levelIndex == 6) {
          pushState(62);
          return;
        }
        pushState(9);
        return;
      }
    } else if(param1 == 1) {
      if(bonusStar != null) {
        this.graphics.drawImage(bonusStar, 0, 0, 20);
      }
    } else if(param1 == 2) {
      GameCanvas.previousLevel = GameCanvas.levelIndex;
      selectSound(10, false);
      this.cursor2 = new SpriteNode(0, true);
      cursorSprite2 = new SpriteNode(2, true);
      closeResource();
      cursorSprite2.setPosition(146, 208);
      cursorSprite2.setSequence(0);
      this.cursor2.setSequence(0);
      GameCanvas.cameraOffsetX = 0;
      GameCanvas.scrollX = 0;
      GameCanvas.screenWidth = 176;
      GameCanvas.screenHeight = 208;
      GameCanvas.actionTarget = -1;
    } else if(param1 == 3) {
      clearObjects();
      releaseUnit(0);
      releaseLayers(true);
    }
  }

  private static void pauseGame() {
    GameCanvas.hideScreen = true;
    setAllVisible(true);
    GameCanvas.drawPaused = true;
    GameCanvas.autoMode = true;
  }

  private static void resumeGame() {
    GameCanvas.hideScreen = false;
    setAllVisible(false);
    GameCanvas.drawPaused = false;
    GameCanvas.autoMode = false;
  }

  private void handleMenuEvent3(int param1, int param2) {
    if(param1 == 0) {
      if(param2 == currentIndex) {
        switch(GameCanvas.loadPhase) {
          case 0:
            stopAll();
            if(GameCanvas.frameStep == 1) {
              // 20 matches the length of cellCodes. Only cells coded 1 or 10 have their player
              // released.
              for(int i = 0; i < 20; i++) {
                if(GameCanvas.cellCodes[i] == 1 || GameCanvas.cellCodes[i] == 10) {
                  releasePlayer(i);
                }
              }
              // Players are preloaded only when no event is pending. The same rule gates the
              // per-level preload below.
              if(GameCanvas.pendingEvent == -1) {
                preloadPlayers(GameCanvas.initialItems);
              }
            }
            GameCanvas.loadPhase++;
            break;
          case 1:
            // runLoadPhase is called every frame until it returns true. fastMode counts those
            // frames and drives the bar drawn in phase 1.
            if(runLoadPhase()) {
              if(GameCanvas.autoPlay) {
                saveOptions();
              }
              GameCanvas.loadPhase++;
            }
            GameCanvas.fastMode++;
            break;
          default:
            break;
        }
        // A collection is requested after every loading step, so released players can be reclaimed
        // before the next allocation.
        System.gc();
        if(GameCanvas.loadPhase == 2) {
          popState2();
          if(GameCanvas.frameStep == 1 && GameCanvas.pendingEvent == -1) {
            preloadPlayers(new int[] {
                GameCanvas.byteTableM[GameCanvas.levelIndex]
              });
          }
        }
      }
    } else if(param1 == 1) {
      // pendingEvent 1, 2 and 4 add 6, 5 and 3 to cursorX. With cursorX 36 and event 1 the call is
      // drawProgress(fastMode + 6, 48).
      int i = GameCanvas.cursorX;
      if(GameCanvas.pendingEvent == 1) {
        i += 6;
      } else if(GameCanvas.pendingEvent == 2) {
        i += 5;
      } else if(GameCanvas.pendingEvent == 4) {
        i += 3;
      }
      drawProgress(GameCanvas.fastMode + 6, i + 6);
    } else if(param1 == 2) {
      clearObjects();
      GameCanvas.loadPhase = 0;
      GameCanvas.fastMode = 0;
      GameCanvas.menuOffset = 0;
      GameCanvas.cursorX = 36;
      GameCanvas.optionIndex = 0;
      loadTitleText();
    } else if(param1 == 3) {
      GameCanvas.sceneReady = true;
      // 88 is half the 176-pixel width: sequence 0 on the left half, 2 on the right.
      if(GameCanvas.spriteX[0] < 88) {
        GameCanvas.uiSprites[0].setSequence(0);
      } else {
        GameCanvas.uiSprites[0].setSequence(2);
      }
      GameCanvas.uiSprites[0].setPosition(GameCanvas.spriteX[0], GameCanvas.spriteY[0]);
      if(GameCanvas.pendingEvent == -1) {
        clearTitleText();
      }
      this.finished = false;
      nextHintText();
      resetKeys();
    }
  }

  private static void loadScript(int index) {
    // Channel entry layout: [0] is the kind. When [1] is 1, [2] indexes enemies. For kind 0, [2]
    // is the player.
    GameCanvas.currentScript = GameCanvas.channelParams[index];
    GameCanvas.currentKind = GameCanvas.currentScript[0];
    if (GameCanvas.currentScript[1] == 1) {
      GameCanvas.animSprite = GameCanvas.enemies[GameCanvas.currentScript[2]];
    }
    int k = 0;
    if (GameCanvas.currentKind == 0) {
      GameCanvas.currentPlayer = GameCanvas.currentScript[2];
      if (GameCanvas.attackTargets[GameCanvas.currentPlayer] >= 0) {
        k = 1;
      }
    }
    // Time checks are skipped for a player with an attack target and for a kind with no duration.
    // j is the end minute: bannerY 1300 plus 120 gives 1420, which is hour 23.
    if (k == 0 && GameCanvas.animTimes[GameCanvas.currentKind] > 0) {
      int j = GameCanvas.bannerY + GameCanvas.animTimes[GameCanvas.currentKind];
      // Player 7 under kind 0 takes no time, so its end is now.
      if ((GameCanvas.currentKind == 0) && (GameCanvas.currentPlayer == 7)) {
        j = GameCanvas.bannerY;
      }
      // Ending at or after the deadline while actionActive is 1 and actionStep is 2, 3 or 4 blocks
      // the action with code 201.
      if (GameCanvas.actionActive == 1 && GameCanvas.actionStep >= 2
          && GameCanvas.actionStep < 5 && j >= GameCanvas.deadline) {
        GameCanvas.eventPending = true;
        GameCanvas.blockCount = 201;
      }
      int i = GameCanvas.currentHour;
      // hour of day at which the action would end
      int endHour = j % 1440 / 60;
      // Starting between 9:00 and 22:59 and ending between 23:00 and 7:59 blocks the action with
      // code 210. This replaces 201 when both apply.
      if ((i < 23) && (i > 8) && ((endHour >= 23) || (endHour < 8))) {
        GameCanvas.eventPending = true;
        GameCanvas.blockCount = 210;
      }
    }
  }

  private void handleScriptEvent(int param1, int param2) {
    if(param1 == 0) {
      // The state below runs, and visibility is set, even when this state is not on top.
      dispatchState(param2 - 1, 0);
      setAllVisible(true);

      if(param2 != currentIndex) {
        return;
      }

      // Bit 0x4000 of keyState opens state 27 before any script work.
      if ((GameCanvas.keyState & 0x4000) != 0) {
        stopAll();
        pushState(27);
        return;
      }
      if (GameCanvas.currentScript == null) {
        loadScript(pickLayerEntry());
      }
      // A pending event shows once through state 51 and then waits for eventAcknowledged. Code 206
      // and negative codes push nothing. Without eventContinues the state closes afterwards.
      if (GameCanvas.eventPending) {
        if (!GameCanvas.eventAcknowledged) {
          if ((GameCanvas.blockCount >= 0) && (GameCanvas.blockCount != 206)) {
            GameCanvas.delayTicks = GameCanvas.blockCount;
            pushState(51);
          }
          return;
        }
        GameCanvas.eventAcknowledged = false;
        GameCanvas.eventPending = false;
        if (!GameCanvas.eventContinues) {
          popState2();
          return;
        }
      }

      // While a started action waits for wakeTime, the clock moves two minutes per frame.
      if ((!GameCanvas.busy) && (GameCanvas.canProceed) && (!GameCanvas.actionDone2)
          && (GameCanvas.bannerY < GameCanvas.wakeTime)) {
        setCurrentTime(GameCanvas.bannerY + 2);
      }

      if (!GameCanvas.busy) {
        GameCanvas.hideScreen = true;
        // Affordability is checked once per entry. A failure sets clearedFlags[2] and leaves the
        // message queued by canAfford.
        if (!GameCanvas.affordChecked) {
          GameCanvas.canProceed = canAfford();
          GameCanvas.affordChecked = true;
          if (!GameCanvas.canProceed) {
            GameCanvas.clearedFlags[2] = 1;
          }
        }
        if ((GameCanvas.canProceed) && (!GameCanvas.actionDone2)) {
          switch (GameCanvas.currentKind) {
          case 0:
            {
              int j = GameCanvas.currentPlayer;
              if (GameCanvas.attackTargets[j] >= 0) {
                if (GameCanvas.itemIcons[j] >= 0) {
                  GameCanvas.actionTarget = GameCanvas.itemIcons[j];
                }
                if ((GameCanvas.attackTargets[j] >= 0) && (GameCanvas.attackTargets[j] != 206)) {
                  GameCanvas.delayTicks = GameCanvas.attackTargets[j];
                  pushState(51);
                }
              } else {
                if (GameCanvas.currentPlayer == 7) {
                  pushState(53);
                } else {
                  pushState(26);
                }
              }
              GameCanvas.busy = true;
              break;
            }

          case 3:
            if( ((GameCanvas.levelIndex == 0) && GameCanvas.clearedFlags[5] == 1) ||
                ((GameCanvas.levelIndex == 5) && GameCanvas.clearedFlags[0] == 1) ||
                ((GameCanvas.levelIndex == 5) && GameCanvas.choice == 4) ) {
              replaceState(56);
              GameCanvas.busy = true;
              break;
            }
            GameCanvas.choiceActive = true;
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
              if (GameCanvas.autoPlay) {
                finishAction();
                if (!GameCanvas.cancelled) {
                  setCurrentTime(GameCanvas.bannerY + GameCanvas.animTimes[GameCanvas.currentKind]);
                } else {
                  GameCanvas.levels[GameCanvas.currentKind]--;
                }
                if (GameCanvas.currentKind == 12) {
                  // Kind 12 records the finish minute in baseStats at index currentScript[2].
                  GameCanvas.baseStats[GameCanvas.currentScript[2]] = GameCanvas.bannerY;
                }
              }
              break;
            }

            GameCanvas.focusX = -1;
            GameCanvas.focusY = -1;
            GameCanvas.availableMoves = 0;
            GameCanvas.victory = false;
            GameCanvas.cancelled = false;
            if ((GameCanvas.currentKind == 17) || (GameCanvas.currentKind == 13)) {
              pushState(21);
            }
            if (GameCanvas.currentKind == 9) {
              pushState(22);
            }
            if (GameCanvas.currentKind == 21) {
              pushState(24);
            }
            if ((GameCanvas.currentKind != 12) && (GameCanvas.currentKind != 11)) break;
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

              for (int i = 0; i < GameCanvas.unitCount; i++) {
                int unit = GameCanvas.actionQueue[i];
                if (GameCanvas.objectGroups[unit] == 1) {
                  GameCanvas.objectLayers[unit] = -1;
                  setActorFlag(unit, 2, false);
                  setUnitMode(unit, 2);
                }
              }
              pushState(68);
              break;
            }

          case 22:
            popState2();
            replaceState(59);
            break;

          default:
            // Other kinds wait until bannerY reaches the wakeTime set by startAction, then finish.
            if (!canStartAction()) {
              if (GameCanvas.bannerY >= GameCanvas.wakeTime) {
                finishAction();
              }
            } else {
              if (GameCanvas.currentKind == 7) {
                playWithDispatch(18, true);
                break;
              }
              if ((GameCanvas.currentKind == 4) || (GameCanvas.currentKind == 5) ||
                  (GameCanvas.currentKind == 6) || (GameCanvas.currentKind == 8)) {
                playWithDispatch(15, true);
              } else {
                playWithDispatch(17, true);
              }
            }
            break;
          }
        }
      } else if (GameCanvas.messageCancelled) {
        GameCanvas.messageText = "";
        GameCanvas.messageCancelled = false;
      } else if (!GameCanvas.messageReady) {
        popState2();
      }

      if (GameCanvas.messageReady) {
        if (GameCanvas.showSplash) {
          GameCanvas.delayTicks = 208;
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
        if ((GameCanvas.currentKind == 14) || (GameCanvas.currentKind == 15) ||
            (GameCanvas.currentKind == 22)) {
          GameCanvas.messageReady = false;
          return;
        }
        // These kinds show no reward dialog unless bonusUnlocked is set.
        if (((GameCanvas.currentKind == 17) || (GameCanvas.currentKind == 11) ||
            (GameCanvas.currentKind == 12) || (GameCanvas.currentKind == 9) || (GameCanvas.currentKind == 13) ||
            (GameCanvas.currentKind == 21)) &&
            (!GameCanvas.bonusUnlocked)) {
          GameCanvas.messageReady = false;
          return;
        }

        // Rewards are applied only in mode 0, and state 49 then shows them.
        if (GameCanvas.mode == 0) {
          loadLevel(GameCanvas.pendingRewards, GameCanvas.pendingSlots, GameCanvas.pendingPrice);
          pushState(49);
          GameCanvas.messageReady = false;
          return;
        }
      }

    } else if(param1 == 1) {
      dispatchState(param2 - 1, 1);
      if(param2 == currentIndex) {
        drawIconPair(3, -1);
      }
    } else if(param1 == 2) {
      GameCanvas.busy = false;
      GameCanvas.affordChecked = false;
      GameCanvas.actionDone2 = false;
      GameCanvas.messageCancelled = false;
      // 90 arms startAction for the next action.
      GameCanvas.actionTicks = 90;
      GameCanvas.wakeTime = 0;
      GameCanvas.messageText = "";
      GameCanvas.drawPaused = true;
      GameCanvas.needsRedraw = true;
      GameCanvas.showSplash = false;
      GameCanvas.eventPending = false;
    } else if(param1 == 3) {
      GameCanvas.objectGroups[0] = 0;
      GameCanvas.hideScreen = false;
      GameCanvas.uiSprites[0].setFlag(65536, false);
      setAllVisible(false);
      GameCanvas.animSprite = null;
      GameCanvas.drawPaused = false;
      // wakeTime is brought to now. dawnTime makes the next clock update in handleEvent4 advance a
      // minute and restart the cycle.
      GameCanvas.wakeTime = GameCanvas.bannerY;
      GameCanvas.dawnTime = true;
      GameCanvas.pendingRewards = null;
      GameCanvas.pendingSlots = null;
      GameCanvas.currentScript = null;
    }
  }

  private static boolean canAfford() {
    if(GameCanvas.freeMode) {
      return true;
    }
    // baseCosts is added to money, so a negative entry is a charge. The check fails when the total
    // would drop below zero, and freeMode skips it.
    if(GameCanvas.money + GameCanvas.baseCosts[GameCanvas.currentKind] < 0) {
      GameCanvas.messageText = getCachedString(0, 50);
      GameCanvas.busy = true;
      GameCanvas.messageReady = true;
      return false;
    }
    return true;
  }

  private boolean canStartAction() {
    return startAction(GameCanvas.actionFlags[GameCanvas.currentKind],
        GameCanvas.actionCosts[GameCanvas.currentKind]);
  }

  private boolean startAction(int param1, int param2) {
    // Only the first call after handleScriptEvent sets actionTicks to 90 sets the action up and
    // returns true. Every call decrements actionTicks, so later calls return false and the caller
    // either waits or finishes.
    if(GameCanvas.actionTicks == 90) {
      // -1 leaves animSprite untouched. Otherwise its flag 524288 is saved in soundWasOn for
      // restoreCursor, then set.
      if(param1 != -1) {
        GameCanvas.animSprite.setSequence(param1);
        GameCanvas.soundWasOn = GameCanvas.animSprite.hasFlag(524288);
        GameCanvas.animSprite.setFlag(524288, true);
      }
      // The position saved here is restored by restoreCursor.
      GameCanvas.savedX = GameCanvas.spriteX[0];
      GameCanvas.savedY = GameCanvas.spriteY[0];
      // A levelTable entry of (0, 0) keeps sprite 0 where it stands. Any other entry moves it
      // there and sets its depth one below the top layer found at y + 2.
      if((GameCanvas.levelTable[GameCanvas.currentKind][0] == 0)
          && (GameCanvas.levelTable[GameCanvas.currentKind][1] == 0)) {
        GameCanvas.uiSprites[0].setPosition(GameCanvas.spriteX[0], GameCanvas.spriteY[0]);
      } else {
        GameCanvas.spriteX[0] = GameCanvas.levelTable[GameCanvas.currentKind][0];
        GameCanvas.spriteY[0] = GameCanvas.levelTable[GameCanvas.currentKind][1];
        GameCanvas.uiSprites[0].setPosition(GameCanvas.spriteX[0], GameCanvas.spriteY[0]);
        GameCanvas.uiSprites[0].depth = findTopLayer(GameCanvas.spriteX[0], 2 + GameCanvas.spriteY[0]) - 1;
        SpriteNode.clearHead();
        updateObjects();
      }

      if (param2 >= 0) {
        GameCanvas.uiSprites[0].setSequence(param2);
      }
      // wakeTime is the minute the action ends, and the default branch finishes once bannerY
      // reaches it.
      GameCanvas.wakeTime = GameCanvas.bannerY + GameCanvas.animTimes[GameCanvas.currentKind];
      GameCanvas.actionTicks -= 1;
      // Flag 65536 is set on sprite 0 only for sequence 0. Exiting handleScriptEvent clears it.
      if (param2 == 0) {
        GameCanvas.uiSprites[0].setFlag(65536, true);
      } else {
        GameCanvas.uiSprites[0].setFlag(65536, false);
      }

      if (GameCanvas.currentKind == 14 || GameCanvas.currentKind == 15) {
        // 480 minutes is 8:00.
        GameCanvas.tickCount2 = absoluteMinute(GameCanvas.currentHour > 8 ? 1 : 0, 480);
        GameCanvas.counter2 = GameCanvas.bannerY;
      }
      return true;
    }
    GameCanvas.actionTicks -= 1;
    return false;
  }

  private void finishAction() {
    GameCanvas.busy = true;
    restoreCursor();
    GameCanvas.messageReady = true;
    GameCanvas.inSelection = false;
    GameCanvas.allowSpawn = false;
    GameCanvas.messageText = " ";
    GameCanvas.pendingRewards = new byte[4];
    for(int i = 0; i < 4; i++) {
      GameCanvas.pendingRewards[i] =
          computeStat(i, GameCanvas.frameData[GameCanvas.currentKind][i],
              GameCanvas.levels[GameCanvas.currentKind], GameCanvas.currentKind);
    }
    GameCanvas.pendingPrice = (short)computeCost(GameCanvas.currentKind);
    if(GameCanvas.currentKind == 12) {
      GameCanvas.pendingSlots = new byte[9];
      byte slot = GameCanvas.currentScript[2];
      GameCanvas.pendingSlots[slot] = scaleByLevel(5, GameCanvas.levels[GameCanvas.currentKind]);
    } else {
      GameCanvas.pendingSlots = null;
    }

    // The level rises only after the rewards above are computed, so they use the level before this
    // run. handleScriptEvent takes it back when the run was cancelled.
    GameCanvas.levels[GameCanvas.currentKind]++;

    if (GameCanvas.mapLayers != null) {
      for (int i = 0; i < GameCanvas.mapLayers[GameCanvas.currentAction].length; i++) {
        if (!GameCanvas.actionDone3[i]
            && GameCanvas.mapLayers[GameCanvas.currentAction][i][0] == 1
            && isSameKind(GameCanvas.mapLayers[GameCanvas.currentAction][i][1], GameCanvas.currentKind)
            && ((GameCanvas.currentKind == 9 && GameCanvas.bonusUnlocked)
                || (GameCanvas.currentKind == 0 && GameCanvas.bonusUnlocked)
                || (GameCanvas.currentKind != 9 && GameCanvas.currentKind != 0))) {
          markDone(i);
        }
      }
    }
  }

  // kinds 18 and 19 count as the same kind
  private static boolean isSameKind(int param1, int param2) {
    if((param1 != param2) && ((param1 != 18) && (param1 != 19)
        || (param2 != 18) && (param2 != 19))) {
      return false;
    }
    return true;
  }

  private static void restoreCursor() {
    // animSprite keeps its sequence while state 27 is on top.
    if(GameCanvas.stateStack[GameCanvas.currentIndex] != 27) {
      byte b = GameCanvas.byteTableS4[GameCanvas.currentKind];
      if(b != -1) {
        GameCanvas.animSprite.setSequence(b);
        GameCanvas.animSprite.setFlag(524288, GameCanvas.soundWasOn);
      }
    }
    GameCanvas.uiSprites[0].setFlag(65536, false);
    GameCanvas.uiSprites[0].setFlag(1, false);
    GameCanvas.spriteX[0] = GameCanvas.savedX;
    GameCanvas.spriteY[0] = GameCanvas.savedY;
    GameCanvas.uiSprites[0].setSequence(3);
    clearUnitPath(0);
  }

  private static byte computeStat(int param1, int param2, int param3, int param4) {
    int value = param2;
    // For kind 20, stat 1 gains slotValues[2] / 20: 45 adds 2.
    if(param4 == 20 && param1 == 1) {
      value += GameCanvas.slotValues[2] / 20;
    }

    // choice selects kindTable[2 * choice] and kindTable[2 * choice + 1], and a matching stat
    // gains 1. A zero base gets no bonus here or from accessMask.
    if(param2 != 0 && (GameCanvas.kindTable[(GameCanvas.choice << 1) + 0] == param1
        || GameCanvas.kindTable[(GameCanvas.choice << 1) + 1] == param1)) {
      value++;
    }
    if(param2 != 0) {
      for(int i = 0; i < 4; i++) {
        // Each of the four accessMask bits whose byteTableD entry names this stat adds 1.
        if((GameCanvas.accessMask & 1 << i) != 0 && GameCanvas.byteTableD[i] == param1) {
          value++;
        }
      }
    }
    // halve once per level above the first
    for(int i = 0; i < param3 - 1; i++) {
      value >>= 1;
    }

    // A result rounded to zero keeps the sign of the base: base 1 at level 3 gives 0 and is
    // returned as 1. A negative value stays at -1 under the shift.
    if(value == 0) {
      if(param2 < 0) {
        value = -1;
      } else if(param2 > 0) {
        value = 1;
      }
    }
    return (byte)value;
  }

  private static int computeCost(int param1) {
    int j = GameCanvas.baseCosts[param1];
    if(param1 == 20) {
      // Kind 20 adds a tenth of slotValues[2]. Kind 13 multiplies before dividing, so truncation
      // happens once: 50 gives 2000 / 60 = 33.
      j += GameCanvas.slotValues[2] / 10;
    }
    if(param1 == 13) {
      j += GameCanvas.slotValues[0] * 40 / 60;
    }
    return j;
  }

  // returns the part of param1 that keeps the slot value within 0..99
  private static byte adjustSlot(int param1, int param2) {
    // Slot 95 and param1 10 give 105, which is clamped to 99, so 4 is returned.
    int j = GameCanvas.slotValues[param2] + param1;
    int clamped = Math.min(Math.max(j, 0), 99);
    return (byte)(param1 - (j - clamped));
  }

  private static byte scaleByLevel(int param1, int param2) {
    int i = param1;
    // The halving matches computeStat: 5 at level 3 gives 1, and at level 4 gives 0, returned as
    // 1. Level 1 or below leaves the value whole.
    for(int j = 0; j < param2 - 1; j++) {
      i >>= 1;
    }
    if(i == 0) {
      if(param1 < 0) {
        i = -1;
      } else if(param1 > 0) {
        i = 1;
      }
    }
    return (byte)i;
  }

  private static byte computeSkillValue(int param1, int param2) {
    int value = GameCanvas.baseValues[param2];
    if(param2 == 5) {
      // Skill 5 subtracts half the delta, so delta 7 gives -3. When that half is zero, 1 is added
      // instead.
      int i = -(GameCanvas.deltas[param1] >> 1);
      if(i == 0) {
        i = 1;
      }
      value += i;
    }
    if(param2 == 3) {
      // Skill 3 skips halving. At level 0 in a run not cancelled it gives 12 with goalReached or
      // -1 without, and 0 otherwise.
      if(GameCanvas.skillLevels[param1][param2] == 0 && !GameCanvas.cancelled) {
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
      for(int i = 0; i < GameCanvas.skillLevels[param1][param2] - 1; i++) {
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

  // returns the part of param1 that keeps the level within -99..max
  private static byte adjustStat(int param1, int param2) {
    // Level -95 and param1 -10 give -105, which is clamped to -99, so -4 is returned.
    int j = GameCanvas.charLevel[param2] + param1;
    int clamped = Math.min(Math.max(j, -99), getMaxValue(param2));
    return (byte)(param1 - (j - clamped));
  }

  // returns the part of param1 that keeps the money at or below 9999
  private static short adjustGold(int param1) {
    // There is no lower bound, so negative amounts pass whole. Money 9990 and param1 20 return 9.
    int i = GameCanvas.money + param1;
    int clamped = Math.min(i, 9999);
    return (short)(param1 - (i - clamped));
  }

}
