/*
 * Drives whole game sessions through the Phone harness, which presses keys and reads the game's
 * fields by name. The private helpers build on each other. hold gives a timed key press, walkTo
 * repeats it until an object is in reach, pause and quitToMenu work the pause menu, and
 * travelToLocationOne chains the door, the town map and the location choice. Times are minute
 * counts, with DAY minutes to one day. savedHeroAndClock reads back the record that quitting or
 * sleeping writes, so tests can compare it with the live fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The core of a game session: new game, continue, walking, the town map, sleep, pause, quit; the clock and the save. */
public class GameTest {

    /**
     * Minutes in one day (24 × 60). For example, DAY + 21 * 60 = 2700 is day 1 at 21:00.
     */
    static final int DAY = 1440;

    /** Holds a key down for ms milliseconds, as a player walking does. */
    private static void hold(Phone p, int key, int ms) throws Exception {
        // keyPressed and keyReleased are protected on Canvas, so reflection makes them callable
        // and drives the canvas directly.
        Method down = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(p.canvas, key);
        // The gap between press and release makes the key count as held for ms milliseconds. The
        // 100 ms after release lets the game see the key go up before the next call.
        Thread.sleep(ms);
        up.invoke(p.canvas, key);
        Thread.sleep(100);
    }

    /** Steps toward key until an object of that action kind is in reach; true when it is. */
    private static boolean walkTo(Phone p, int key, int kind) throws Exception {
        for (int i = 0; i < 40; i++) {
            // This check runs before each step, so a hero already in reach takes no step. The
            // first byte of the first layer entry is the action kind, and a count of zero means
            // nothing is in reach.
            if (p.getInt("layerEntryCount") > 0 && ((byte[][]) p.get("layerEntries"))[0][0] == kind) {
                return true;
            }
            // There are at most 40 steps, each an 80 ms hold plus a 250 ms settle, so about 13 s
            // pass before this returns false.
            hold(p, key, 80);
            Thread.sleep(250);
        }
        return false;
    }

    /** Right soft until the pause menu is up; it first answers a blinking notification (dialogue or appointment). */
    private static void pause(Phone p) throws Exception {
        // Presses are capped at 20, 400 ms apart, so a screen that never yields fails the
        // assertion below instead of looping forever.
        for (int i = 0; i < 20 && p.top() != 27; i++) {
            p.press(p.top() == 51 ? Phone.SELECT : Phone.RIGHT_SOFT);
            Thread.sleep(400);
        }
        assertEquals(27, p.top());
    }

    /** Pause menu, Quit (entry 7), Yes: back on the main menu once its loader (65) is done. */
    private static void quitToMenu(Phone p) throws Exception {
        pause(p);
        // Entry 7 asks on screen 58, whose cursor starts on row 1 as MenuTest checks, so UP moves
        // to row 0 before SELECT answers Yes.
        p.moveTo(7);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(58));
        p.press(Phone.UP, Phone.SELECT);
        assertTrue(p.waitFor(1));
        // waitFor only sees the main menu arrive. Waiting until it is alone lets its loader finish
        // before the caller reads the save.
        p.waitUntilAlone(1);
    }

    /** The save record as the game wrote it: hero byte, then the clock. */
    private static int[] savedHeroAndClock() throws Exception {
        // Record 1 of TheOC holds the save. Passing false means the store must already exist, so
        // calling this before any save throws.
        RecordStore rs = RecordStore.openRecordStore("TheOC", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Reads in the order the game writes: one byte for the hero, then an int for the clock in
        // minutes.
        return new int[] {in.readByte(), in.readInt()};
    }

    /**
     * Wrapping the value in an Object array lets deepToString print arrays, nested arrays and null
     * by content, so snapshots taken at different times compare as strings.
     */
    private static String show(Object v) {
        return java.util.Arrays.deepToString(new Object[] {v});
    }

    /** From home: out of the door, onto the town map, up twice to location 1. */
    private static void travelToLocationOne(Phone p) throws Exception {
        assertTrue(walkTo(p, Phone.DOWN, 3));
        p.press(Phone.SELECT);
        // Acting on the door (action kind 3) opens screen 56, and its SELECT leads to screen 8,
        // the town map.
        assertEquals(56, p.top());
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(8));
        p.waitUntilAlone(8);
        // Two UPs reach location 1, as the levelIndex check in the door test confirms. Waiting
        // until screen 9 is alone lets the location load finish.
        p.press(Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(p.waitFor(10));
        p.waitUntilAlone(9);
    }

    /**
     * The hero choice (39) gets a second to fill choiceIds, then RIGHT moves to its second entry.
     * The game opens on a dialogue over the home location, giving stack 0 6 9 51.
     */
    @Test
    public void newGamePicksTheSecondHeroAndStartsAtHomeOnDayOneMorning() throws Exception {
        Phone p = Phone.atMainMenu();
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(39));
        Thread.sleep(1000);
        int second = ((byte[]) p.get("choiceIds"))[1];
        p.press(Phone.RIGHT, Phone.SELECT);
        assertTrue(p.waitFor(51));
        assertEquals("0 6 9 51", p.stack());
        p.skipDialogue();
        p.waitUntilAlone(9);
        assertEquals("0 6 9", p.stack());
        // A new game starts with hero choiceIds[1], level 0, 15 money, day 1 and hour 8.
        assertEquals(second, p.getInt("choice"));
        assertEquals(0, p.getInt("levelIndex"));
        assertEquals(15, p.getInt("playerMoney"));
        assertEquals(1, p.getInt("currentDay"));
        assertEquals(8, p.getInt("currentHour"));
        p.close();
    }

    @Test
    public void actingOnTheHomeObjectTakesHalfAnHourAndPays() throws Exception {
        Phone p = Phone.inNewGame();
        // p.walkTo is the harness's own move to a point. The local walkTo then steps up to the
        // object of action kind 1.
        p.walkTo(16, 102);
        assertTrue(walkTo(p, Phone.UP, 1));
        int clock = p.getInt("currentMinute");
        p.press(Phone.SELECT);
        assertEquals(25, p.top());
        assertTrue(p.waitFor(49));
        // At least 30 minutes pass for the action, and money goes from the starting 15 to 20 once
        // screen 32 is up.
        assertTrue(p.getInt("currentMinute") >= clock + 30);
        assertTrue(p.waitFor(32));
        assertEquals(20, p.getInt("playerMoney"));
        p.close();
    }

    @Test
    public void theDoorLeadsByTheTownMapToLocationOne() throws Exception {
        Phone p = Phone.inNewGame();
        travelToLocationOne(p);
        assertEquals("0 6 9", p.stack());
        assertEquals(1, p.getInt("levelIndex"));
        p.close();
    }

    @Test
    public void sleepingAtNineInTheEveningWakesAtEightNextDayAndSaves() throws Exception {
        Phone p = Phone.inNewGame();
        // Sets day 1 at 21:00 (2700 minutes), then acts on the object of kind 14. Play returns to
        // the location after screen 68.
        p.call("setCurrentTime", DAY + 21 * 60);
        assertTrue(walkTo(p, Phone.UP, 14));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(68));
        p.waitUntilAlone(9);
        // Dividing then multiplying by 10 rounds down to ten minutes, so a few minutes of clock
        // run after waking still match 2 * 1440 + 480 = 3360. The saved clock must equal 3360
        // exactly.
        assertEquals(2 * DAY + 8 * 60, p.getInt("currentMinute") / 10 * 10);
        assertEquals(2, p.getInt("currentDay"));
        assertEquals(2 * DAY + 8 * 60, savedHeroAndClock()[1]);
        p.close();
    }

    @Test
    public void pauseAndAnInterruptionBothOpenThePauseMenuAndResumeGoesBack() throws Exception {
        Phone p = Phone.inNewGame();
        // RIGHT_SOFT pushes the pause menu (27), and SELECT on its first entry resumes.
        p.press(Phone.RIGHT_SOFT);
        assertEquals("0 6 9 27", p.stack());
        p.press(Phone.SELECT);
        assertEquals("0 6 9", p.stack());
        // hideNotify alone stops the clock for 2.5 s without pushing a screen. The pause menu
        // appears once showNotify follows.
        p.call("hideNotify");
        int clock = p.getInt("currentMinute");
        Thread.sleep(2500);
        assertEquals(clock, p.getInt("currentMinute"));
        assertEquals("0 6 9", p.stack());
        p.call("showNotify");
        assertTrue(p.waitFor(27));
        p.press(Phone.SELECT);
        p.waitUntilAlone(9);
        assertEquals("0 6 9", p.stack());
        p.close();
    }

    @Test
    public void quitToMenuSavesAndOffersContinue() throws Exception {
        Phone p = Phone.inNewGame();
        quitToMenu(p);
        assertEquals("0 1", p.stack());
        // The save holds the live hero and clock. The main menu's first row id is 0, the row the
        // continue test enters with a plain SELECT.
        int[] saved = savedHeroAndClock();
        assertEquals(p.getInt("choice"), saved[0]);
        assertEquals(p.getInt("currentMinute"), saved[1]);
        assertEquals(0, ((byte[]) p.get("choiceIds"))[0]);
        p.close();
    }

    @Test
    public void continueLoadsTheSavedGameAtItsHeroAndTime() throws Exception {
        Phone p = Phone.inNewGame();
        // Day 3 at 10:00 is 3 * 1440 + 600 = 4920 minutes. After Quit, SELECT on the first row
        // passes screens 41 and 10 back to that hero and time, compared to the ten minutes.
        p.call("setCurrentTime", 3 * DAY + 10 * 60);
        int hero = p.getInt("choice");
        quitToMenu(p);
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(41));
        assertTrue(p.waitFor(10));
        p.waitUntilAlone(9);
        assertEquals("0 6 9", p.stack());
        assertEquals(hero, p.getInt("choice"));
        assertEquals(3 * DAY + 10 * 60, p.getInt("currentMinute") / 10 * 10);
        p.close();
    }

    @Test
    public void newGameOverASaveAsksFirstThenStartsAfresh() throws Exception {
        Phone p = Phone.inNewGame();
        p.call("setCurrentTime", 3 * DAY + 600);
        quitToMenu(p);
        // DOWN then SELECT picks the second row. With a save present it first asks (stack 0 1 58)
        // under title text 14 of group 0, and Yes starts the hero choice. The clock then reads
        // 1920, day 1 at 08:00, not the saved 4920.
        p.press(Phone.DOWN, Phone.SELECT);
        assertEquals("0 1 58", p.stack());
        assertEquals(p.get("titleText"), p.call("getText", 0, 14));
        p.press(Phone.UP, Phone.SELECT);
        assertTrue(p.waitFor(39));
        Thread.sleep(1000);
        p.press(Phone.SELECT);
        p.waitFor(51);
        p.skipDialogue();
        p.waitUntilAlone(9);
        assertEquals(DAY + 8 * 60, p.getInt("currentMinute") / 10 * 10);
        p.close();
    }

    // ---- rules

    @Test
    public void theClockRunsAboutAMinuteAFrameAndAHalfInALocationAndStopsUnderThePauseMenu() throws Exception {
        // 4.6 s at about one minute per 1.5 s gives about three minutes, and the range 1 to 4
        // absorbs timing jitter. Under the pause menu the clock must stay still for 3 s.
        Phone p = Phone.inNewGame();
        int start = p.getInt("currentMinute");
        Thread.sleep(4600);
        int ran = p.getInt("currentMinute") - start;
        assertTrue("ran " + ran, ran >= 1 && ran <= 4);
        p.press(Phone.RIGHT_SOFT);
        int paused = p.getInt("currentMinute");
        Thread.sleep(3000);
        assertEquals(paused, p.getInt("currentMinute"));
        p.close();
    }

    @Test
    public void theHourTurnsWithTheClockAndTheTenOClockWarningComesOnce() throws Exception {
        Phone p = Phone.inNewGame();
        // 6 * 1440 + 21 * 60 + 59 = 9959 is day 6 at 21:59. One more minute makes hour 22 and
        // warning dialogue 200. After it is skipped, 3 s pass with no second dialogue.
        p.call("setCurrentTime", 6 * DAY + 21 * 60 + 59);
        assertEquals(21, p.getInt("currentHour"));
        assertEquals(6, p.getInt("currentDay"));
        assertTrue(p.waitFor(51));
        assertEquals(22, p.getInt("currentHour"));
        assertEquals(200, p.getInt("dialogueId"));
        p.skipDialogue();
        Thread.sleep(3000);
        assertEquals("0 6 9", p.stack());
        p.close();
    }

    @Test
    public void atElevenAtNightTheHeroGoesToBedAndTheNextMorningPlayGoesOn() throws Exception {
        Phone p = Phone.inNewGame();
        // 10019 minutes is day 6 at 22:59. The hour-22 warning (200) comes first, then dialogue
        // 204 at 23:00 leads to screen 68.
        p.call("setCurrentTime", 6 * DAY + 23 * 60 - 1);
        assertTrue(p.waitFor(51));
        assertEquals(200, p.getInt("dialogueId"));
        p.skipDialogue();
        assertTrue(p.waitFor(51));
        assertEquals(204, p.getInt("dialogueId"));
        p.skipDialogue();
        assertTrue(p.waitFor(68));
        boolean back = false;
        // Up to 20 SELECTs, 500 ms apart, click through the following screens until the stack is
        // back at the location.
        for (int i = 0; i < 20 && !back; i++) {
            back = p.stack().equals("0 6 9");
            if (!back) {
                p.press(Phone.SELECT);
                Thread.sleep(500);
            }
        }
        assertTrue(back);
        // Next morning is 7 * 1440 + 480 = 10560 minutes, yet currentDay reads 0, so the day
        // counter wraps after day 6. Screen 25 must not open by itself in the next 3 s.
        assertEquals(7 * DAY + 8 * 60, p.getInt("currentMinute") / 10 * 10);
        assertEquals(0, p.getInt("currentDay"));
        Thread.sleep(3000);
        assertTrue(p.stack(), !p.stack().contains(" 25"));
        p.close();
    }

    @Test
    public void quitAndContinueKeepEverySavedValueAfterWorkAtLocationOne() throws Exception {
        Phone p = Phone.inNewGame();
        travelToLocationOne(p);
        p.walkTo(146, 102);
        // Works once at location 1 on object kind 2, then pauses so the fields hold still while
        // they are snapshotted by content.
        assertTrue(walkTo(p, Phone.UP, 2));
        p.press(Phone.SELECT);
        assertTrue(p.waitFor(49));
        pause(p);
        String[] names = {"choice", "levelIndex", "playerMoney", "playerStats", "charLevel", "actionLevels", "lastContactMinutes",
            "lastLevelDrops", "unlockedPlaces", "currentSection", "goalsDone", "periodicLetterMinute", "sleepCount", "miniGameDifficulties"};
        String[] before = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            before[i] = show(p.get(names[i]));
        }
        int clock = p.getInt("currentMinute");
        quitToMenu(p);
        // The saved clock equals the minute read under the pause menu, because the clock stood
        // still from there to Quit.
        assertEquals(clock, savedHeroAndClock()[1]);
        p.press(Phone.SELECT);
        p.waitFor(10);
        p.waitUntilAlone(9);
        pause(p);
        for (int i = 0; i < names.length; i++) {
            // Each field must survive Quit and Continue unchanged, and the message names the field
            // that differs.
            assertEquals(names[i], before[i], show(p.get(names[i])));
        }
        // The work raised money from 15 to 20. The clock may move at most one minute between
        // Continue and the second pause.
        assertEquals("1 20", p.get("levelIndex") + " " + p.get("playerMoney"));
        assertTrue(p.getInt("currentMinute") - clock <= 1);
        p.close();
    }
}
