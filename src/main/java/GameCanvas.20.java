import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static short[] buttonIds = new short[]{10, 8, 6, 11, 9, 7};
   public static int[] frameIds;
   public static int[] intTable2;
   public static short[] goldCosts;
   public static short[][] bufferRows;
   public static short[] animTimes;
   public static int[] iconWidths;
   public static int[] iconHeights;
   public static int[] dirDx;
   public static byte[] dirOffsets;
   public static SpriteNode[] uiSprites;
   public static int[] actorFlags;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] actorMoveX;
   public static int[] actorMoveY;
   public static boolean[] actorFrozen;
   private static int[] spawnY;
   private static int[] actorPath;
   public static int startTime = (int)System.currentTimeMillis();
   public static int frameDelay = 50;
   public static int frameStep = 1;
   public static int selectedIndex = -1;
   public static int currentPlayerIndex = -1;
   public static int keyState;
   public static int[] menuStack = new int[8];
   public static int gameState = 0;
   public static int cellMask;
   private static boolean fadeActive;
   public static boolean loaded = false;
   public boolean hintToggle = false;
   private static byte[] dataBytes;
   public static byte[] byteTableH;
   public static byte[] byteTableI;
   public static byte[] byteTableJ;
   public static byte[] byteTableK;
   public static byte[] byteTableL;
   public static short[][][] animations;
   public static byte[][] animSequences;
   public static byte[][] animFrames2;
   public static short[][] decodedFrames;
   private static byte[] clearedFlags;
   private static int[] baseStats;
   public static int choice;
   public static int[][] sectionGroups;
   public static byte[][][] hitMaps;
   public static byte[][] frameBytes;
   public static int[] actionTimes;
   public static byte[] actionTypes;
   public static byte[] actionDelays;
   public static byte[][] bitmaps;
   public static byte currentAction;
   public static byte sectionTotal;
   public static byte defaultStage;
   public static boolean[] actionDone3;
   public static boolean actionTriggered;
   public static boolean buyPending;
   public static int actionDeadline;
   public static boolean actionWaiting;
   public static byte[][] glyphData;
   public static byte[][] byteRows;
   public static byte[][] boardData;
   public static int hudY;
   public static int bonusPoints;
   public static int menuTop;
   public static int health;
   public static int kills;
   public static int coins;
   public static boolean dirty2;
   public static boolean autoPlay;
   public static int enemyCount2;
   private static short cursorFrame;
   private static int delayTicks;
   public static int actionDelay;
   public static int attackCount;
   public static int elapsedRounds;
   public static int selectedSlot;
   public static int cursorCol;
   public static int cursorY;
   public static String[] itemNames4;
   public static int highScore;
   public static int cameraY;
   public static int bannerY;
   public static boolean canAct;
   private static int fadeHeight;
   private static int fadeCurrent;
   private static int fadeTicks;
   private static boolean fadeIn2;
   private static int[] actorDeltaX;
   private static int[] actorDeltaY;
   private static int[] actorTimer;
   private static int[] lastTarget;

   /**
    * Parses the stage record for the 1-based choice. The header is a section count byte and a
    * default stage byte. Each section then holds its groups, a pair list, a 4-byte time, a type
    * byte, a delay byte and a list of flag indexes.
    */
   private static void loadStageData() {
      byte[] var0 = glyphData[choice - 1];
      int var1 = 0;
      ++var1;
      sectionTotal = (byte)int2byte(var0, 0);
      ++var1;
      defaultStage = (byte)int2byte(var0, 1);
      sectionGroups = new int[sectionTotal][];
      hitMaps = new byte[sectionTotal][][];
      frameBytes = new byte[sectionTotal][];
      actionTimes = new int[sectionTotal];
      actionTypes = new byte[sectionTotal];
      actionDelays = new byte[sectionTotal];
      bitmaps = new byte[sectionTotal][];

      int var3;
      for(var3 = 0; var3 < sectionTotal; ++var3) {
         int var2 = int2byte(var0, var1++);
         sectionGroups[var3] = new int[var2];
         hitMaps[var3] = new byte[var2][];

         // Each group is a 4-byte value, a type byte and argument bytes: one for types 0 and 1,
         // two for types 2 and 3, none otherwise. A type 2 group takes 7 bytes in all.
         for(int var13 = 0; var13 < var2; ++var13) {
            sectionGroups[var3][var13] = int2int(var0, var1);
            var1 += 4;
            byte var8 = (byte)int2byte(var0, var1++);
            int var7 = 0;
            switch(var8) {
            case 0:
               var7 = 1;
               break;
            case 1:
               var7 = 1;
               break;
            case 2:
               var7 = 2;
               break;
            case 3:
               var7 = 2;
               break;
            case 4:
               var7 = 0;
            }

            hitMaps[var3][var13] = new byte[var7 + 1];
            hitMaps[var3][var13][0] = var8;

            for(int var6 = 0; var6 < var7; ++var6) {
               hitMaps[var3][var13][var6 + 1] = (byte)int2byte(var0, var1++);
            }
         }

         var2 = int2byte(var0, var1++);
         // The count is of pairs, so twice as many bytes follow.
         frameBytes[var3] = new byte[var2 * 2];

         for(int var4 = 0; var4 < frameBytes[var3].length; ++var4) {
            frameBytes[var3][var4] = (byte)int2byte(var0, var1++);
         }

         actionTimes[var3] = int2int(var0, var1);
         var1 += 4;
         actionTypes[var3] = (byte)int2byte(var0, var1++);
         actionDelays[var3] = (byte)int2byte(var0, var1++);
         var2 = int2byte(var0, var1++);
         bitmaps[var3] = new byte[var2];

         for(int var11 = 0; var11 < bitmaps[var3].length; ++var11) {
            bitmaps[var3][var11] = (byte)int2byte(var0, var1++);
         }
      }

      setSection(0);
      actionTriggered = false;
      actionDeadline = -1;
      actionWaiting = false;

      // Of the first seven flags, only the default stage starts cleared.
      for(var3 = 0; var3 < 7; ++var3) {
         clearedFlags[var3] = (byte)(var3 == defaultStage ? 1 : 0);
      }

   }

   private static boolean isAllDone() {
      for(int var0 = 0; var0 < actionDone3.length; ++var0) {
         if (!actionDone3[var0]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Works on the current section's (first, second) pairs. The first pair whose first equals var0
    * decides: 1 if its second is var1, else 2. With no such pair, the result is 2 if any pair has
    * second var1, else 0. An empty list gives 0.
    */
   private static int checkPairRelation(int var0, int var1) {
      int var3 = frameBytes[currentAction].length / 2;
      boolean var2 = false;

      for(int var4 = 0; var4 < var3; ++var4) {
         if (frameBytes[currentAction][var4 * 2 + 0] == var0) {
            if (frameBytes[currentAction][var4 * 2 + 1] == var1) {
               return 1;
            }

            return 2;
         }

         if (frameBytes[currentAction][var4 * 2 + 1] == var1) {
            var2 = true;
         }
      }

      return !var2 ? 0 : 2;
   }

   /**
    * Scans pairs in order. A pair with first var0 ends the scan with -1, a pair with second var1
    * returns its first, and no match gives -1.
    */
   private static int findPairPartner(int var0, int var1) {
      int var3 = frameBytes[currentAction].length / 2;

      for(int var2 = 0; var2 < var3; ++var2) {
         if (frameBytes[currentAction][var2 * 2 + 0] == var0) {
            return -1;
         }

         if (frameBytes[currentAction][var2 * 2 + 1] == var1) {
            return frameBytes[currentAction][var2 * 2 + 0];
         }
      }

      return -1;
   }

   /**
    * Only the first call for an index raises buyPending and dirty2; repeats do nothing.
    */
   private static void markDone(int var0) {
      if (!actionDone3[var0]) {
         buyPending = true;
         dirty2 = true;
         actionDone3[var0] = true;
      }

   }

   private static void advanceSection() {
      // Runs once per pending trigger, when autoplay has reached the section time or the section
      // is type 2.
      if ((autoPlay && delayTicks == actionTimes[currentAction] || actionTypes[currentAction] == 2) && actionTriggered) {
         // Sampled before this section's flags are set, so baseStats are reset only on the call
         // that completes the set.
         boolean var1 = allFlagsSet();

         int var0;
         for(var0 = 0; var0 < bitmaps[currentAction].length; ++var0) {
            clearedFlags[bitmaps[currentAction][var0]] = 1;
         }

         if (!var1 && allFlagsSet()) {
            for(var0 = 0; var0 < 9; ++var0) {
               baseStats[var0] = bannerY;
            }
         }

         if (actionTypes[currentAction] == 2) {
            buyPending = true;
         }

         // setSection replaces actionDone3, dropping the previous section's progress. Entering
         // section 2 pre-marks group 0.
         if (currentAction + 1 < sectionTotal) {
            setSection(currentAction + 1);
            if (currentAction == 2) {
               actionDone3[0] = true;
            }
         } else {
            actionWaiting = true;
         }

         actionTriggered = false;
      }

   }

   private static void setSection(int var0) {
      currentAction = (byte)var0;
      actionDone3 = new boolean[hitMaps[currentAction].length];
   }

   private static void computeCellMask() {
      cellMask = 0;

      for(int var0 = 0; var0 < 3; ++var0) {
         // Duplicate values share a bit. Java uses only the low five bits of a shift count, so 33
         // sets the same bit as 1.
         cellMask |= 1 << byteRows[choice - 1][var0];
      }

   }

   private static void copyCellMatrix() {
      for(int var0 = 0; var0 < 4; ++var0) {
         for(int var1 = 0; var1 < 3; ++var1) {
            boardData[var0][var1] = byteRows[var0][var1];
         }
      }

   }

   /**
    * Sheets past index 4 load as they are. Indexes 1 to 4 build a composite from the sheet plus
    * the three parts in boardData row var0 - 1, with each part decoded in its own palette.
    */
   private static SpriteNode buildSprite(int var0, boolean var1, boolean var2) {
      SpriteSheet var7 = new SpriteSheet();
      SpriteNode var8;
      (var8 = new SpriteNode()).font = var7;
      if (var0 - 1 >= 4) {
         selectSound(byteTableH[var0], true);
         var7.loadSheet(frameIds[var0], (short[][])null);
         var7.cacheFrames(0, 0, -1, -1);
         var7.unload();
      } else {
         byte var3 = byteTableH[var0];
         int var4 = frameIds[var0];
         int var10 = 1;

         // One frame range for the base, plus one per part that shares this sheet id and palette.
         for(int var11 = 0; var11 < 3; ++var11) {
            byte var12 = boardData[var0 - 1][var11];
            if (intTable2[var12] == var4 && byteTableI[var12] == var3) {
               ++var10;
            }
         }

         int var6 = hasActorFlag(var0, 16) ? 0 : 1;
         short[][] var5;
         (var5 = new short[var10][2])[0][0] = bufferRows[var6][0];
         var5[0][1] = bufferRows[var6][1];
         int var16 = 1;

         // frame ranges of the parts that share this sheet and palette
         for(int var13 = 0; var13 < 3; ++var13) {
            byte var9 = boardData[var0 - 1][var13];
            int var14 = var9 >= 0 && var9 <= 12 ? 1 : 0;
            if (intTable2[var9] == var4 && byteTableI[var9] == var3) {
               var5[var16][0] = animations[var14][var13][0];
               var5[var16][1] = animations[var14][var13][1];
               ++var16;
            }
         }

         selectSound(var3, false);
         var7.loadSheet(var4, var5);
         var7.cacheFrames(0, 0, -1, -1);
         closeResource();

         int var17;
         byte var18;
         for(var17 = 0; var17 < 3; ++var17) {
            var18 = boardData[var0 - 1][var17];
            int var25 = var18 >= 0 && var18 <= 12 ? 1 : 0;
            if (intTable2[var18] == var4 && byteTableI[var18] == var3) {
               var7.currentPalette = byteTableL[var18];

               for(int var19 = animations[var25][var17][0]; var19 <= animations[var25][var17][1]; ++var19) {
                  var7.decodedFrames[0][var19] = var7.getPixels(var19);
               }
            }
         }

         var7.currentPalette = 0;
         var7.unload();
         System.gc();

         // parts from other sheets are loaded separately and copied in
         for(var17 = 0; var17 < 3; ++var17) {
            var18 = boardData[var0 - 1][var17];
            int var20 = var18 >= 0 && var18 <= 12 ? 1 : 0;
            if (intTable2[var18] != var4 || byteTableI[var18] != var3) {
               SpriteSheet var15 = new SpriteSheet();
               selectSound(byteTableI[var18], true);
               var15.loadSheet(intTable2[var18], (short[][])null);
               var15.currentPalette = byteTableL[var18];
               var15.cacheFrames(byteTableL[var18], 0, -1, -1);
               short var21 = animations[var20][var17][0];
               short var22 = animations[var20][var17][1];

               for(int var23 = var21; var23 <= var22; ++var23) {
                  // Source frames count from 0 while destination frames start at the range start.
                  // With a start of 12, frame 14 takes source frame 2, and size bytes 4 and 5 go
                  // to 28 and 29.
                  var7.decodedFrames[0][var23] = var15.decodedFrames[byteTableL[var18]][var23 - var21];
                  var7.frameSizes[(var23 << 1) + 0] = var15.frameSizes[(var23 - var21 << 1) + 0];
                  var7.frameSizes[(var23 << 1) + 1] = var15.frameSizes[(var23 - var21 << 1) + 1];
               }
            }
         }

         if (var1) {
            if (var2) {
               var7.releaseUnused(byteTableK);
            } else {
               var7.releaseUnused((byte[])null);
            }
         }

         System.gc();
      }

      closeResource();
      System.gc();
      return var8;
   }

   private static void initSpriteArrays() {
      decodedFrames = new short[32][];
      iconWidths = new int[32];
      iconHeights = new int[32];
   }

   /**
    * Loads one icon frame for part var0 only when its id group (0..12 or not) matches flag 16 on
    * the chosen actor and byteTableJ is nonzero. Sizes are masked with 255 to read the signed
    * bytes as 0..255.
    */
   private static void loadSpriteFrame(int var0) {
      byte var1 = (byte)(hasActorFlag(choice, 16) ? 0 : 1);
      if (var1 == (var0 >= 0 && var0 <= 12 ? 1 : 0) && byteTableJ[var0] != 0) {
         short var2 = goldCosts[var0];
         short[][] var4;
         (var4 = new short[1][2])[0][0] = var2;
         var4[0][1] = var2;
         SpriteSheet var3 = new SpriteSheet();
         selectSound(byteTableI[var0], true);
         var3.loadSheet(intTable2[var0], var4);
         var3.currentPalette = byteTableL[var0];
         var3.cacheFrames(byteTableL[var0], var2, var2, -1);
         decodedFrames[var0] = var3.decodedFrames[byteTableL[var0]][var2];
         iconWidths[var0] = var3.frameSizes[(var2 << 1) + 0] & 255;
         iconHeights[var0] = var3.frameSizes[(var2 << 1) + 1] & 255;
      }

   }

   /**
    * Replaces each '%' in turn with the next argument, so there must be at least as many arguments
    * as '%'. The index skips inserted text, leaving any '%' inside an argument alone: "% of %"
    * with 3 and 5 gives "3 of 5".
    */
   private static String formatTemplate(String var0, String[] var1) {
      int var2 = 0;

      for(int var3 = 0; var3 < var0.length(); ++var3) {
         if (var0.charAt(var3) == '%') {
            var0 = new StringBuffer().append(var0.substring(0, var3)).append(var1[var2]).append(var0.substring(var3 + 1)).toString();
            var3 += var1[var2++].length() - 1;
         }
      }

      return var0;
   }

   private static void tickFade() {
      if (fadeActive) {
         ++fadeTicks;
      }

   }

   private static void drawFade(Graphics var0) {
      if (fadeActive) {
         // Reset the clip so an earlier clip cannot cut the fade short.
         var0.setClip(0, 0, 176, 208);
         var0.clipRect(0, 0, 176, 208);
         if (fadeIn2) {
            // Fade in grows the cover by a fifth of the height per draw, 208 / 5 = 41, so full
            // cover takes six draws (41, 82, ..., 205, then clamped to 208). Once full, the screen
            // stays black while fadeActive is set.
            if (fadeCurrent >= fadeHeight) {
               var0.setColor(0);
               var0.fillRect(0, 0, 176, 208);
            } else {
               fadeCurrent += fadeHeight / 5;
               if (fadeCurrent > fadeHeight) {
                  fadeCurrent = fadeHeight;
               }

               for(int var1 = 0; var1 < fadeCurrent; ++var1) {
                  int var2;
                  // Even counters fill rows from the top and odd counters from the bottom (1 gives
                  // 207, 3 gives 205). With an even fadeHeight the two sets interleave onto even
                  // and odd rows.
                  if (var1 % 2 == 0) {
                     var0.setColor(0);
                     var2 = var1;
                  } else {
                     var0.setColor(0);
                     var2 = fadeHeight - var1;
                  }

                  var0.fillRect(0, var2 * 1, 176, 1);
               }
            }
         } else if (fadeTicks < 5) {
            var0.setColor(0);
            var0.fillRect(0, 0, 176, 208);
         } else if (fadeCurrent > 0) {
            fadeCurrent -= fadeHeight / 5;
            if (fadeCurrent < 0) {
               fadeCurrent = 0;
            }

            for(int var3 = 0; var3 < fadeCurrent; ++var3) {
               int var4;
               if (var3 % 2 == 0) {
                  var0.setColor(0);
                  var4 = var3;
               } else {
                  var0.setColor(0);
                  var4 = fadeHeight - var3;
               }

               var0.fillRect(0, var4 * 1, 176, 1);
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

      // fadeIn2 must be set before this call: fading in starts uncovered, fading out starts fully
      // covered. fadeActive is not changed here.
      fadeCurrent = fadeIn2 ? 0 : fadeHeight;
   }

   private static void initActor(int var0, int var1) {
      // Path indexes past the end wrap: with 4 paths, 6 selects path 2.
      if (var1 >= animFrames2.length) {
         var1 %= animFrames2.length;
      }

      actorPath[var0] = var1;
      spawnY[var0] = 0;
      lastTarget[var0] = 0;
      if (canAct) {
         // Waypoints are three unsigned bytes (x, y, wait), and the wait is scaled by 1000.
         spawnY[var0] = animSequences[actorPath[var0]][0];
         spriteX[var0] = animFrames2[actorPath[var0]][spawnY[var0] * 3 + 0] & 255;
         spriteY[var0] = animFrames2[actorPath[var0]][spawnY[var0] * 3 + 1] & 255;
         actorTimer[var0] = (animFrames2[actorPath[var0]][spawnY[var0] * 3 + 2] & 255) * 1000;
         var1 = var0;
         var0 = 1024;
         boolean var2 = false;
         setActorFlag(var1, var0, var2);
      } else {
         // Without canAct, the actor starts at home (bonusPoints, hudY) with waypoint -1, which
         // updateActorAi later clamps to 0.
         spriteX[var0] = bonusPoints;
         spriteY[var0] = hudY;
         actorTimer[var0] = 0;
         spawnY[var0] = -1;
         setActorFlag(var0, 512, true);
         var1 = var0;
         var0 = 1024;
         boolean var3 = true;
         setActorFlag(var1, var0, var3);
      }

   }

   private static void setActorFlag(int var0, int var1, boolean var2) {
      if (var2) {
         actorFlags[var0] |= var1;
      } else {
         actorFlags[var0] &= ~var1;
      }

   }

   private static boolean hasActorFlag(int var0, int var1) {
      return (actorFlags[var0] & var1) == var1;
   }

   private static void refreshActor(int var0) {
      dispatchUnitMode(var0, 0);
      if (uiSprites[var0] != null) {
         uiSprites[var0].setPosition(spriteX[var0], spriteY[var0]);
      }

   }

   private static void turnActor(int var0, int var1) {
      int var2 = spriteX[var0] - spriteX[var1];
      uiSprites[var0].setFlag(1, false);
      // Face actor var1: sequence 0 when to its left, 2 otherwise, including equal x.
      if (var2 < 0) {
         uiSprites[var0].setSequence(0);
      } else {
         uiSprites[var0].setSequence(2);
      }

   }

   private static void updateActorAi(int var0) {
      int var1 = 0;
      int var3 = 0;
      if (hasActorFlag(var0, 32)) {
         moveActor(var0, 0, 0);
      } else if (var0 == 0) {
         // directional key bits: left, right, up, down
         if ((keyState & 524434) != 0) {
            --var1;
         } else if ((keyState & 1049160) != 0) {
            ++var1;
         }

         if ((keyState & 262158) != 0) {
            var3--;
         } else if ((keyState & 2098048) != 0) {
            ++var3;
         }

         moveActor(var0, var1, var3);
      } else {
         if (hasActorFlag(var0, 4)) {
            turnActor(var0, 0);
            actorTimer[var0] = 3000;
         } else {
            if (actorPath[var0] == -1) {
               return;
            }

            // Each call takes 71 off the timer, so a 5000 wait lasts 71 calls.
            actorTimer[var0] -= 71;
            if (actorTimer[var0] <= 0 || hasActorFlag(var0, 8)) {
               if (hasActorFlag(var0, 64)) {
                  int var3a = bonusPoints;
                  int var2 = hudY;
                  actorDeltaX[var0] = var3a - spriteX[var0];
                  actorDeltaY[var0] = var2 - spriteY[var0];
                  if (actorDeltaX[var0] > 0) {
                     var1 += dirDx[0];
                  } else if (actorDeltaX[var0] < 0) {
                     var1 += dirDx[4];
                  }

                  if (actorDeltaY[var0] > 0) {
                     var3 += dirDx[7];
                  } else if (actorDeltaY[var0] < 0) {
                     var3 += dirDx[3];
                  }

                  if (Math.abs(spriteX[var0] - var3a) <= 4 && Math.abs(spriteY[var0] - var2) <= 4) {
                     setActorFlag(var0, 2, false);
                  }

                  moveActor(var0, var1, var3);
                  return;
               }

               if (lastTarget[var0] == spawnY[var0] && !hasActorFlag(var0, 512)) {
                  int var4 = animFrames2[actorPath[var0]].length / 3;
                  // Waypoints are walked back and forth: from the last one the actor turns back,
                  // otherwise it goes forward.
                  var4 = spawnY[var0] == var4 - 1 ? spawnY[var0] - 1 : spawnY[var0] + 1;
                  // Without flag 8 only the target index changes, and movement starts on the next
                  // call.
                  if (!hasActorFlag(var0, 8)) {
                     spawnY[var0] = var4;
                     return;
                  }

                  // Under flag 8 the actor steps back toward waypoint 0, and once there it
                  // switches to heading home.
                  if (!hasActorFlag(var0, 64)) {
                     if (spawnY[var0] == 0) {
                        setActorFlag(var0, 64, true);
                        return;
                     }

                     spawnY[var0]--;
                  }
               } else {
                  if (spawnY[var0] < 0) {
                     spawnY[var0] = 0;
                  }

                  actorDeltaX[var0] = (animFrames2[actorPath[var0]][spawnY[var0] * 3 + 0] & 255) - spriteX[var0];
                  actorDeltaY[var0] = (animFrames2[actorPath[var0]][spawnY[var0] * 3 + 1] & 255) - spriteY[var0];
                  if (actorDeltaX[var0] > 0) {
                     var1 += dirDx[0];
                  } else if (actorDeltaX[var0] < 0) {
                     var1 += dirDx[4];
                  }

                  if (actorDeltaY[var0] > 0) {
                     var3 += dirDx[7];
                  } else if (actorDeltaY[var0] < 0) {
                     var3 += dirDx[3];
                  }

                  // Within 2 pixels the waypoint counts as reached: wait 5000 and clear flag 512
                  // so the next one is chosen.
                  if (Math.abs(spriteX[var0] - (animFrames2[actorPath[var0]][spawnY[var0] * 3 + 0] & 255)) <= 2 && Math.abs(spriteY[var0] - (animFrames2[actorPath[var0]][spawnY[var0] * 3 + 1] & 255)) <= 2) {
                     actorTimer[var0] = 5000;
                     lastTarget[var0] = spawnY[var0];
                     setActorFlag(var0, 512, false);
                  }

                  moveActor(var0, var1, var3);
               }

            } else {
               idleActor(var0);
            }
         }
      }
   }

   private static void moveActor(int var0, int var1, int var2) {
      if (!actorFrozen[var0]) {
         // With no input, sequences 32 and 33 keep running untouched.
         if (var1 != 0 || var2 != 0 || uiSprites[var0].sequence != 32 && uiSprites[var0].sequence != 33) {
            byte var3;
            if (var1 == 0) {
               if (var2 != 0) {
                  var3 = (byte)(var2 < 0 ? 5 : 7);
               } else {
                  // With no input, drop to facing sequence 0..3. Moving sequences 4..11 map by
                  // modulo 4, so 7 gives 3.
                  var3 = (byte)(uiSprites[var0].sequence % 4);
               }
            } else if (var2 == 0) {
               var3 = (byte)(var1 < 0 ? 6 : 4);
            } else {
               var3 = (byte)(var1 < 0 ? (var2 < 0 ? 10 : 11) : (var2 < 0 ? 9 : 8));
            }

            if (var3 != uiSprites[var0].sequence) {
               // Velocity is a signed byte shifted into 16.16 fixed point, so a table value of 32
               // gives 32 << 12 >> 16 = 2 pixels per step. It is reloaded only when the sequence
               // changes.
               actorMoveX[var0] = dirOffsets[(var3 << 1) + 0] << 12;
               actorMoveY[var0] = dirOffsets[(var3 << 1) + 1] << 12;
               uiSprites[var0].setSequence(var3);
               uiSprites[var0].setFlag(1, false);
            }

            var1 = actorMoveX[var0] >> 16;
            var2 = actorMoveY[var0] >> 16;
            if (var0 != 0) {
               // Non-player actors move at three quarters speed. The arithmetic shift rounds down,
               // so 2 becomes 1 and -2 stays -2.
               var1 = 3 * var1 >> 2;
               var2 = 3 * var2 >> 2;
            }

            // Clamp the step to the remaining distance so the actor never overshoots its target.
            if (var0 != 0) {
               if (actorDeltaX[var0] < 0) {
                  var1 = var1 < actorDeltaX[var0] ? actorDeltaX[var0] : var1;
               } else {
                  var1 = var1 > actorDeltaX[var0] ? actorDeltaX[var0] : var1;
               }

               if (actorDeltaY[var0] < 0) {
                  var2 = var2 < actorDeltaY[var0] ? actorDeltaY[var0] : var2;
               } else {
                  var2 = var2 > actorDeltaY[var0] ? actorDeltaY[var0] : var2;
               }
            }

            // From here actorDeltaX/Y hold the position before the move. updateActorAi recomputes
            // the deltas before every move, so only the check below reads this value.
            if (var0 != 0) {
               actorDeltaX[var0] = spriteX[var0];
               actorDeltaY[var0] = spriteY[var0];
            }

            // Diagonal only when both components have the same size; otherwise each axis is walked
            // on its own, horizontal first.
            if (var1 != 0 && Math.abs(var2) == Math.abs(var1)) {
               walkUnit(var0, var1, var2);
            } else {
               walkUnitHorizontal(var0, var1, 0);
               walkUnitVertical(var0, var2, 0);
            }

            // An unchanged position means the actor is stuck or has arrived. Show the idle facing,
            // and if the waypoint was not reached, wait 2000 before trying again.
            if (var0 != 0 && actorDeltaX[var0] == spriteX[var0] && actorDeltaY[var0] == spriteY[var0]) {
               uiSprites[var0].setSequence(uiSprites[var0].sequence % 4);
               if (lastTarget[var0] != spawnY[var0]) {
                  actorTimer[var0] = 2000;
               }
            }

         }
      }
   }

}
