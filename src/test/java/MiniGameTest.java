/*
 * Plays mini-games 19, 20 and 21 from the main menu's free-play page and as story steps, using
 * NewGamesTest's helpers. Free-play tests check three things: a result offers play again (75), the
 * pause menu freezes each game's timer or input, and # ends the game won once the cheat is
 * entered. Story tests check what a result leaves behind, including the clock, dialogue id and
 * achievement, and which game the next story line starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Mini-games 19 (racing), 20 (lane game) and 21 (catch game), in free play and in the story;
 * the helpers are NewGamesTest's.
 */
public class MiniGameTest {

    /** Pause menu over a story game, its entry 9 gives up. */
    private static void giveUp(Phone p, int game) throws Exception {
        // Entry 9 appears only over a story game, as the free-play racing test checks. Afterwards
        // the game screen is back on top to show its result.
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        p.moveTo(9);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(game));
    }

    @Test
    public void racingFreePlayCrashesOutThenPausedAndWonByCheat() throws Exception {
        Phone p = NewGamesTest.freePlay(0, 0);
        assertTrue(p.waitFor(19));
        p.waitUntilAlone(19);
        assertEquals("0 1 64 19", p.stack());
        // At most three LEFTs bring the racer to lane 0. Staying there crashes it out within 60 s
        // of polling, with all lives gone.
        for (int i = 0; i < 3 && p.getInt("targetLane") > 0; i++) {
            p.press(Phone.LEFT);
        }
        assertEquals(0, p.getInt("targetLane"));
        for (int i = 0; i < 600 && !(Boolean) p.get("raceResultShown"); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, p.getInt("racerLives"));
        assertEquals(false, p.get("raceWon"));
        // The clock read at the result must not move by the time screen 75 is up.
        int clock = p.getInt("currentMinute");
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        assertEquals(clock, p.getInt("currentMinute"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(19));
        p.waitUntilAlone(19);
        assertEquals(false, p.get("raceResultShown"));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        // The free-play pause menu offers no id 9, give up.
        for (byte id : (byte[]) p.get("choiceIds")) {
            assertTrue("no give up in free play", id != 9);
        }
        // raceTimeLeftMillis holds still for 1 s under the pause menu and falls again after
        // resume.
        int left = p.getInt("raceTimeLeftMillis");
        Thread.sleep(1000);
        assertEquals(left, p.getInt("raceTimeLeftMillis"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(19));
        Thread.sleep(500);
        assertTrue(p.getInt("raceTimeLeftMillis") < left);
        // HASH wins at once because freePlay entered the cheat.
        p.press(Phone.HASH);
        assertEquals(true, p.get("raceResultShown"));
        assertEquals(true, p.get("raceWon"));
        NewGamesTest.noMoreGames(p);
        p.close();
    }

    @Test
    public void racingInTheStoryWonTakesTwentyMinutesThenLine3StartsTheLaneGame() throws Exception {
        Phone p = NewGamesTest.story(2);
        // At most 30 rounds, 500 ms apart, until the race is on top.
        for (int i = 0; i < 30 && p.top() != 19; i++) { // line 2 shows a letter (34) first
            Thread.sleep(500);
            p.press(p.top() == 34 ? Phone.RIGHT_SOFT : Phone.SELECT);
        }
        assertTrue(p.stack(), p.waitFor(19));
        p.waitUntilAlone(19);
        assertEquals("0 6 19", p.stack());
        p.set("cheatCodeEntered", true); // as the main menu's cheat does
        int clock = p.getInt("currentMinute");
        p.press(Phone.HASH);
        assertEquals(true, p.get("raceWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        // A story win adds exactly 20 minutes, sets achievements[0] and queues dialogue 3.
        // Skipping that dialogue starts the lane game (20).
        assertEquals(clock + 20, p.getInt("currentMinute"));
        assertEquals(3, p.getInt("dialogueId"));
        assertEquals(1, ((byte[]) p.get("achievements"))[0]);
        p.skipDialogue();
        assertTrue(p.waitFor(20));
        p.close();
    }

    @Test
    public void laneGameFreePlayIdleLosesThenPausedAndWonByCheat() throws Exception {
        Phone p = NewGamesTest.freePlay(1, 0);
        NewGamesTest.started(p, 20, "laneGamePhase");
        // Free play runs this game over a location. Left idle, it reaches phase 2 within 90 s
        // without reaching the goal or being cancelled.
        assertEquals("0 1 64 6 9 20", p.stack());
        assertTrue(NewGamesTest.until(p, "laneGamePhase", 2, 90));
        assertEquals(false, p.get("goalReached"));
        assertEquals(false, p.get("cancelled"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(75));
        p.press(Phone.SELECT);
        NewGamesTest.started(p, 20, "laneGamePhase");
        // Play again restarts from the intro with score 0, and the pause menu freezes
        // timeLeftMillis.
        assertEquals(0, p.getInt("score"));
        p.press(Phone.RIGHT_SOFT);
        assertTrue(p.waitFor(27));
        int time = p.getInt("timeLeftMillis");
        Thread.sleep(1000);
        assertEquals(time, p.getInt("timeLeftMillis"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(20));
        Thread.sleep(500);
        assertTrue(p.getInt("timeLeftMillis") < time);
        // HASH ends the game at phase 2 with goalReached.
        p.press(Phone.HASH);
        assertEquals(2, p.getInt("laneGamePhase"));
        assertEquals(true, p.get("goalReached"));
        NewGamesTest.noMoreGames(p);
        p.close();
    }

    @Test
    public void laneGameInTheStoryGivenUpBeforeItStartsUnlocksNothingThenLine4StartsTheCatchGame() throws Exception {
        Phone p = NewGamesTest.story(3);
        assertTrue(p.waitFor(20));
        p.waitUntilAlone(20);
        // Giving up before the start ends the game at phase 2, marked cancelled. achievements[1]
        // stays 0, and dialogue 4 then starts the catch game (21).
        giveUp(p, 20);
        assertEquals(2, p.getInt("laneGamePhase"));
        assertEquals(true, p.get("cancelled"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        assertEquals(4, p.getInt("dialogueId"));
        assertEquals(0, ((byte[]) p.get("achievements"))[1]);
        p.skipDialogue();
        assertTrue(p.waitFor(21));
        p.close();
    }

    @Test
    public void catchGameFreePlayInterruptedThenWonByCheat() throws Exception {
        Phone p = NewGamesTest.freePlay(2, 0);
        NewGamesTest.started(p, 21, "catchGamePhase");
        assertTrue(NewGamesTest.until(p, "catchGamePhase", 2, 10));
        // hideNotify then showNotify brings up the pause menu, where LEFT leaves playerX alone.
        // After resume, LEFT moves the player left unless the game has passed phase 2.
        p.call("hideNotify");
        p.call("showNotify");
        assertTrue(p.waitFor(27));
        int x = p.getInt("playerX");
        p.press(Phone.LEFT);
        assertEquals(x, p.getInt("playerX"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(21));
        p.press(Phone.LEFT);
        assertTrue(p.getInt("playerX") < x || p.getInt("catchGamePhase") > 2);
        p.press(Phone.HASH);
        // HASH ends the game at phase 4 with catchGameWon true.
        assertEquals(4, p.getInt("catchGamePhase"));
        assertEquals(true, p.get("catchGameWon"));
        NewGamesTest.noMoreGames(p);
        p.close();
    }

    @Test
    public void catchGameInTheStoryGivenUpLosesThenLine5StartsGame23() throws Exception {
        Phone p = NewGamesTest.story(4);
        NewGamesTest.started(p, 21, "catchGamePhase");
        assertTrue(NewGamesTest.until(p, "catchGamePhase", 2, 10));
        // Given up after its start, the catch game ends lost at phase 4, yet achievements[2]
        // becomes 1. Dialogue 5 then leads to game 23.
        giveUp(p, 21);
        assertEquals(4, p.getInt("catchGamePhase"));
        assertEquals(false, p.get("catchGameWon"));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(51));
        assertEquals(5, p.getInt("dialogueId"));
        assertEquals(1, ((byte[]) p.get("achievements"))[2]);
        p.skipDialogue();
        assertTrue(p.waitFor(23));
        p.close();
    }
}
