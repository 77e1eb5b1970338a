/*
 * Holds the helpers that both mini-game test classes share, and tests games 22, 23 and 24.
 * freePlay reaches a game through the cheat and the mini-games page. story queues a story line on
 * a new game's arrival, so a game starts as a result would start it. started and until wait for
 * phase fields to change, and noMoreGames leaves a free-play result for the main menu. Each test
 * drives a game to a phase value by playing, pausing, cheating or idling, then checks the result
 * fields and the next screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/** Mini-games 22 (memory pads), 23 (keypad cells) and 24 (lane run), in free play and in the story. */
public class NewGamesTest {

    /** Main menu: the cheat * 2 4 6 8 #, the mini-games page (entry 2), # unlocks all, then game row and level. */
    static Phone freePlay(int row, int level) throws Exception {
        Phone p = Phone.atMainMenu();
        for (int i = 0; i < 3 && !(Boolean) p.get("cheatCodeEntered"); i++) {
            // Each try sends '0' followed by the * 2 4 6 8 # sequence, up to three times until the
            // game reports the cheat.
            p.press('0', Phone.STAR, '2', '4', '6', '8', Phone.HASH);
        }
        assertEquals(true, p.get("cheatCodeEntered"));
        p.moveTo(2);
        p.press(Phone.SELECT);
        Thread.sleep(500);
        // On the mini-games page, HASH is pressed up to three times until the chosen row's
        // achievement is 1, so that row can be entered.
        for (int i = 0; i < 3 && ((byte[]) p.get("achievements"))[row] != 1; i++) {
            p.press(Phone.HASH);
        }
        p.moveTo(row);
        p.press(Phone.SELECT);
        // Screen 64 lists levels, and after 300 ms the cursor is moved down to the level row.
        assertTrue(p.stack(), p.waitFor(64));
        Thread.sleep(300);
        toCursor(p, level);
        p.press(Phone.SELECT);
        return p;
    }

    static void toCursor(Phone p, int row) throws Exception {
        // Presses DOWN at most six times and stops once the cursor matches. It never presses UP,
        // so a row above the cursor is not reached.
        for (int i = 0; i < 6 && p.cursor() != row; i++) {
            p.press(Phone.DOWN);
        }
    }

    /** New game at its first location, then the story line queued for it (as a game result queues one). */
    static Phone story(int line) throws Exception {
        Phone p = Phone.inNewGame();
        ((int[]) p.get("arrivalDialogueIds"))[p.getInt("targetLevel")] = line;
        p.set("levelEventChecked", false);
        assertTrue(p.waitFor(51));
        p.skipDialogue();
        return p;
    }

    static boolean until(Phone p, String field, int value, int seconds) throws Exception {
        // Polls every 50 ms, seconds * 20 times; for example 90 s gives 1800 polls. It returns a
        // final check, so a value reached on the last poll still counts.
        for (int i = 0; i < seconds * 20 && p.getInt(field) != value; i++) {
            Thread.sleep(50);
        }
        return p.getInt(field) == value;
    }

    /** Result of a free-play game: Select shows "play again?" (75), whose No goes back to the main menu. */
    static void noMoreGames(Phone p) throws Exception {
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        // Row 1 of the play-again question is No.
        toCursor(p, 1);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(1));
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
    }

    /** Waits for the game and its loader, then Select leaves the intro (step field 0). */
    static void started(Phone p, int game, String step) throws Exception {
        assertTrue(p.stack(), p.waitFor(game));
        p.waitUntilAlone(game);
        // Presses SELECT up to three times while the step field is still 0, the intro.
        for (int i = 0; i < 3 && p.getInt(step) == 0; i++) {
            p.press(Phone.SELECT);
        }
    }

    /** Game 22: repeats the pad sequence shown, round after round, until the result. */
    private static void playPads(Phone p) throws Exception {
        // Pad indexes 0 to 3 map to UP, LEFT, RIGHT and DOWN.
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN};
        for (int i = 0; i < 600 && p.getInt("memoryGamePhase") != 5; i++) {
            // In phase 2 the pad at cursor is pressed, then up to 2 s pass until cursor or
            // roundCount changes, so the same pad is not pressed twice. Other phases just wait,
            // and 600 passes bound the loop.
            if (p.getInt("memoryGamePhase") == 2) {
                int round = p.getInt("roundCount"), at = p.getInt("cursor");
                p.press(keys[((byte[]) p.get("padSequence"))[at]]);
                for (int j = 0; j < 40 && p.getInt("roundCount") == round && p.getInt("cursor") == at; j++) {
                    Thread.sleep(50);
                }
            } else {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void game23FreePlayPauseResumeWinAndPlayAgain() throws Exception {
        Phone p = freePlay(3, 0);
        started(p, 23, "keypadGamePhase");
        assertEquals("0 1 64 23", p.stack());
        assertTrue(until(p, "keypadGamePhase", 2, 10));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        // keypadTimerMillis must not change for 1 s under the pause menu.
        int left = p.getInt("keypadTimerMillis");
        Thread.sleep(1000);
        assertEquals(left, p.getInt("keypadTimerMillis"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(23));
        // Cell indexes 0 to 11 map to keys 1 to 9, *, 0 and #; for example, cell 9 is *.
        String cellKeys = "123456789*0#";
        while (p.getInt("keypadGamePhase") < 3) {
            int cell = p.getInt("cursorY");
            // cursorY is the lit cell and is negative when no cell is lit. Each lit cell in phase
            // 2 gets its key until the phase passes 2.
            if (p.getInt("keypadGamePhase") == 2 && cell >= 0) {
                p.press(cellKeys.charAt(cell));
            }
            Thread.sleep(20);
        }
        assertTrue(until(p, "keypadGamePhase", 4, 5));
        // Hitting every cell lasts 20 rounds and scores at least 7200 points.
        assertEquals(20, p.getInt("elapsedRounds"));
        assertTrue(p.getInt("keypadPoints") >= 7200);
        assertEquals(true, p.get("canWin"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(23));
        assertEquals(0, p.getInt("keypadGamePhase"));
        // Play again resets the phase, points and rounds to 0.
        assertEquals(0, p.getInt("keypadPoints") + p.getInt("elapsedRounds"));
        p.close();
    }

    @Test
    public void game23StoryMissedCellsLoseThenTag4StartsGame22() throws Exception {
        Phone p = story(5);
        started(p, 23, "keypadGamePhase");
        assertEquals("0 6 9 23", p.stack());
        assertTrue(until(p, "keypadGamePhase", 2, 10));
        int cell = p.getInt("cursorY");
        // Cell 0's key is '1', so this always presses another cell's key. The lit cell's flag
        // becomes 3, and with no more presses the game ends at phase 4 with 0 points.
        p.press(cell == 0 ? '2' : '1');
        assertEquals(3, ((byte[]) p.get("cellFlags"))[cell]);
        assertTrue(until(p, "keypadGamePhase", 4, 60));
        assertEquals(0, p.getInt("keypadPoints"));
        assertEquals(false, p.get("canWin"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        // The story result queues dialogue 6 and sets achievements[3] even on a loss, and game 22
        // follows.
        assertEquals(6, p.getInt("dialogueId"));
        assertEquals(1, ((byte[]) p.get("achievements"))[3]);
        p.skipDialogue();
        assertTrue(p.waitFor(22));
        p.close();
    }

    @Test
    public void game22StoryGiveUpFromPauseMenuThenTag5StartsGame24() throws Exception {
        Phone p = story(6);
        started(p, 22, "memoryGamePhase");
        assertEquals("0 6 9 22", p.stack());
        assertTrue(until(p, "memoryGamePhase", 2, 10));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        // Row 1 of the pause menu over a story game is id 9, give up. It ends the memory game lost
        // at phase 5, then dialogue 7 starts game 24.
        assertEquals(9, ((byte[]) p.get("choiceIds"))[1]);
        p.moveTo(9);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(22));
        assertEquals(5, p.getInt("memoryGamePhase"));
        assertEquals(false, p.get("memoryGameWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        assertEquals(7, p.getInt("dialogueId"));
        p.skipDialogue();
        assertTrue(p.waitFor(24));
        p.close();
    }

    @Test
    public void game22FreePlayRoundsToWinThenBackToMenu() throws Exception {
        Phone p = freePlay(4, 0);
        started(p, 22, "memoryGamePhase");
        assertEquals("0 1 64 6 9 22", p.stack());
        // Answering every shown sequence ends the game won after six rounds.
        playPads(p);
        assertEquals(5, p.getInt("memoryGamePhase"));
        assertEquals(6, p.getInt("roundCount"));
        assertEquals(true, p.get("memoryGameWon"));
        noMoreGames(p);
        p.close();
    }

    @Test
    public void game22WrongPadLosesAndPlayAgainDealsANewRound() throws Exception {
        Phone p = freePlay(4, 1);
        started(p, 22, "memoryGamePhase");
        assertTrue(until(p, "memoryGamePhase", 2, 10));
        // Level 1 deals a sequence of seven pads.
        assertEquals(7, ((byte[]) p.get("padSequence")).length);
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN};
        for (int i = 0; i < 3 && p.getInt("memoryGamePhase") == 2; i++) {
            // (first pad + 1) % 4 is always a different pad; for example, a first pad of 3 presses
            // keys[0], UP. The game goes to phase 4, then to 5, lost.
            p.press(keys[(((byte[]) p.get("padSequence"))[0] + 1) % 4]);
        }
        assertEquals(4, p.getInt("memoryGamePhase"));
        assertTrue(until(p, "memoryGamePhase", 5, 5));
        assertEquals(false, p.get("memoryGameWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(22));
        assertEquals(0, p.getInt("memoryGamePhase"));
        // Play again deals a fresh game at phase 0 with roundCount back to 1.
        assertEquals(1, p.getInt("roundCount"));
        p.close();
    }

    @Test
    public void game24FreePlayCheatWinsAtOnceAndPlayAgainRestarts() throws Exception {
        Phone p = freePlay(5, 0);
        started(p, 24, "cellRunPhase");
        assertEquals("0 1 64 24", p.stack());
        // Phase 1 is reached within 10 s. Pause and resume keep it, and HASH ends the game at
        // phase 2, won.
        assertTrue(until(p, "cellRunPhase", 1, 10));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(24));
        assertEquals(1, p.getInt("cellRunPhase"));
        p.press(Phone.HASH);
        assertEquals(2, p.getInt("cellRunPhase"));
        assertEquals(true, p.get("cellRunWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(24));
        // Play again clears phase and score to 0 and sets lastPassedCell to -1.
        assertEquals(0, p.getInt("cellRunPhase") + p.getInt("score"));
        assertEquals(-1, p.getInt("lastPassedCell"));
        p.close();
    }

    @Test
    public void game24StoryIdleHeroCatchesOnlyMiddleLaneAndLosesThenCreditsAndContinue() throws Exception {
        Phone p = story(7);
        started(p, 24, "cellRunPhase");
        assertEquals("0 6 9 24", p.stack());
        // Counts the run's cells of kind 2. An idle hero scores exactly that many and loses.
        int middle = 0;
        for (byte k : (byte[]) p.get("cellRunKinds")) {
            middle += k == 2 ? 1 : 0;
        }
        assertTrue(until(p, "cellRunPhase", 2, 90));
        assertEquals(middle, p.getInt("score"));
        assertFalse((Boolean) p.get("cellRunWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        assertEquals(8, p.getInt("dialogueId"));
        p.skipDialogue();
        // Dialogue 8 leads to screen 71. RIGHT_SOFT there opens 73 on a stack cleared to 0 73, and
        // SELECT continues back to a location.
        assertTrue(p.waitFor(71));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(73));
        assertEquals("0 73", p.stack());
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(9));
        p.waitUntilAlone(9);
        assertTrue(p.stack(), p.stack().startsWith("0 6 9"));
        p.close();
    }
}
