import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Characters, story, screens of the pause menu, shops, wardrobe and the appointment schedule.
 * New game, hero 1, day 1 at 8:00 at home (location 0), the hero at (88, 120): unit 6 stands at
 * (88, 100), the door next to (88, 154), the object of goal 1 next to (16, 102), the wardrobe
 * next to (146, 102). Location 1 holds unit 5 (06-18) and the item shop's unit 7 (06-24), both
 * at (88, 100).
 * Task 0: unit 5 at location 1, due from 8:20 (minute 1940), meeting deadline 9:00 (1980).
 */
public class PeopleTest {

    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            OK = Phone.SELECT, BACK = Phone.RIGHT_SOFT;

    /** Presses the keys with a pause after each, so that a slow frame takes them one by one. */
    private static void keys(Phone p, int... keys) throws Exception {
        for (int key : keys) {
            p.press(key);
            Thread.sleep(300);
        }
    }

    /** Waits for the state on top and fails with the stack when it does not come. */
    private static void at(Phone p, int state) throws Exception {
        boolean on = p.waitFor(state);
        assertTrue(p.stack(), on);
    }

    /** Waits up to fifteen seconds until the field has the value; true when it has. */
    private static boolean until(Phone p, String field, Object value) throws Exception {
        for (int i = 0; i < 300 && !value.equals(p.get(field)); i++) {
            Thread.sleep(50);
        }
        return value.equals(p.get(field));
    }

    /** Waits for a screen whose loader sets flag on leaving, and for that loader to be done. */
    private static void loaded(Phone p, int state, String flag) throws Exception {
        at(p, state);
        assertTrue(until(p, flag, true));
        p.waitUntilAlone(state);
    }

    /** From the start cell at home: out by the door and the "go to" prompt, to the town map. */
    private static void toMap(Phone p) throws Exception {
        p.walkTo(88, 154);
        for (int i = 0; i < 5 && p.top() != 56; i++) { // again if a slow frame missed the key
            p.press(OK);
            Thread.sleep(1000);
        }
        p.press(OK);
        p.waitFor(8);
        p.waitUntilAlone(8);
    }

    /** From the town map (cursor on home) to location 1, as far as its view. */
    private static void toLocation1(Phone p) throws Exception {
        keys(p, LEFT, LEFT, OK);
        p.waitFor(9);
        p.waitUntilAlone(9);
        Thread.sleep(1000);
    }

    /** One step up next to the character ahead, then Select. */
    private static void talk(Phone p) throws Exception {
        p.walkTo(88, 110);
        until(p, "layerEntryCount", 1);
        p.press(OK);
    }

    /** Task 0 comes due, its dialogue is read and the appointment is agreed (step 4). */
    private static void agree(Phone p) throws Exception {
        p.call("setCurrentTime", 1939);
        assertTrue(until(p, "actionStep", (byte) 1));
        p.press(BACK);
        p.waitFor(51);
        p.waitUntilAlone(51);
        p.press(OK);
        at(p, 31);
        p.press(BACK);
        assertTrue(until(p, "actionStep", (byte) 3));
        p.waitUntilAlone(9);
        if (p.top() == 9) {
            p.press(BACK); // else the reminder's timer has opened 31 itself
        }
        at(p, 31);
        assertEquals(4, p.getInt("actionStep"));
        // the screen shows day, time and place of the meeting
        assertEquals(0, p.getInt("cursorFrame"));
        assertEquals("9:00", p.call("formatClock", p.getInt("meetingMinute")));
        assertEquals(1, ((byte[][]) p.get("appointmentCharacterPlace"))[p.getInt("actionIndex")][1]);
        p.press(BACK);
        p.waitUntilAlone(9);
    }

    @Test
    public void talkToCharacterRaisesTheirLevel() throws Exception {
        Phone p = Phone.inNewGame();
        talk(p);
        at(p, 26);
        assertEquals("0 6 9 25 26", p.stack());
        keys(p, DOWN, OK);
        at(p, 49);
        Thread.sleep(2000);
        p.press(OK);
        p.waitUntilAlone(9);
        assertEquals(2, ((byte[]) p.get("charLevel"))[6]);
        p.close();
    }

    @Test
    public void goalDoneThenStoryDialogueLetterAndMiniGame() throws Exception {
        Phone p = Phone.inNewGame();
        p.walkTo(16, 102);
        p.press(OK);
        at(p, 32);
        assertTrue(((boolean[]) p.get("goalsDone"))[0]);
        Thread.sleep(1000);
        p.press(OK);
        at(p, 70);
        Thread.sleep(1000);
        p.press(OK);
        loaded(p, 34, "letterPortraitLoaded");
        assertEquals("0 6 9 51 34", p.stack());
        assertEquals(6, p.getInt("letterSender"));
        p.press(BACK);
        p.waitFor(51);
        p.skipDialogue();
        at(p, 19);
        p.close();
    }

    @Test
    public void pauseMenuShowsGoalsAppointmentAndOwnedItems() throws Exception {
        Phone p = Phone.inNewGame();
        p.press(BACK);
        p.waitFor(27);
        keys(p, DOWN, OK);
        at(p, 32);
        p.press(BACK);
        p.waitFor(27);
        keys(p, DOWN, OK);
        at(p, 31);
        assertEquals(-1, p.getInt("cursorFrame"));
        p.press(BACK);
        p.waitFor(27);
        keys(p, DOWN, DOWN, OK);
        at(p, 33);
        assertEquals("0 6 9 27 33", p.stack());
        p.press(BACK);
        at(p, 27);
        p.close();
    }

    @Test
    public void itemShopSellsWhatTheMoneyCovers() throws Exception {
        Phone p = Phone.inNewGame();
        p.call("setCurrentTime", 1440 + 18 * 60 + 10);
        toMap(p);
        toLocation1(p);
        talk(p);
        loaded(p, 53, "inShop");
        keys(p, DOWN, DOWN, DOWN, OK);
        Thread.sleep(300);
        assertEquals(0, p.getInt("purchaseMode"));
        assertEquals(15, p.getInt("playerMoney"));
        keys(p, UP, UP, UP, OK);
        assertTrue(until(p, "purchaseMode", 1));
        keys(p, UP, OK);
        assertTrue(until(p, "playerMoney", (short) 10));
        assertEquals(1, p.getInt("purchasedMask"));
        p.press(BACK);
        p.waitUntilAlone(9);
        p.close();
    }

    @Test
    public void clothesShopBuyEquipsAndWardrobeChangesBack() throws Exception {
        Phone p = Phone.inNewGame();
        p.call("setCurrentTime", 1440 + 13 * 60); // after task 0's hours
        toMap(p);
        keys(p, RIGHT, OK);
        loaded(p, 62, "clothesShopLoaded");
        keys(p, DOWN, DOWN, OK);
        assertTrue(until(p, "shopMode", 1));
        keys(p, UP, OK);
        assertTrue(until(p, "playerMoney", (short) 10));
        byte[][] worn = (byte[][]) p.get("equippedItems");
        assertEquals(3, worn[0][1]);
        p.press(BACK);
        p.waitFor(8);
        p.waitUntilAlone(8);
        keys(p, LEFT, OK);
        p.waitFor(9);
        p.waitUntilAlone(9);
        p.walkTo(146, 102);
        p.press(OK);
        loaded(p, 59, "wardrobeLoaded");
        p.press(OK);
        at(p, 60);
        keys(p, UP, OK);
        at(p, 59);
        assertEquals(1, worn[0][1]);
        p.press(BACK);
        at(p, 9);
        p.close();
    }

    /** Rule: a price above the money opens the message box (50) and takes no money. */
    @Test
    public void clothesShopShortOfMoneyShowsMessage() throws Exception {
        Phone p = Phone.inNewGame();
        p.call("setCurrentTime", 1440 + 13 * 60); // after task 0's hours
        toMap(p);
        keys(p, RIGHT, OK);
        loaded(p, 62, "clothesShopLoaded");
        keys(p, DOWN, DOWN, DOWN, OK);
        at(p, 50);
        assertEquals(15, p.getInt("playerMoney"));
        assertEquals(0, p.getInt("ownedClothesMask") & 1 << 4);
        p.press(BACK);
        at(p, 62);
        p.close();
    }

    @Test
    public void appointmentComesDueIsShownAndKeptAtItsPlace() throws Exception {
        Phone p = Phone.inNewGame();
        agree(p);
        toMap(p);
        toLocation1(p);
        talk(p);
        assertTrue("at minute " + p.getInt("currentMinute"), p.waitFor(51));
        p.waitUntilAlone(51);
        int before = p.getInt("currentMinute");
        p.press(OK);
        p.waitUntilAlone(9);
        assertEquals(1, p.getInt("appointmentsDoneMask"));
        assertEquals(0, p.getInt("actionActive"));
        assertTrue(p.getInt("currentMinute") >= before + 60);
        p.close();
    }

    /** Rule: an agreed appointment whose deadline passes turns into the missed one and ends. */
    @Test
    public void missedAppointmentIsDropped() throws Exception {
        Phone p = Phone.inNewGame();
        agree(p);
        p.call("setCurrentTime", 1979);
        assertTrue(until(p, "actionStep", (byte) 5));
        at(p, 51);
        assertEquals(13, p.getInt("dialogueId"));
        p.skipDialogue();
        assertTrue(until(p, "actionActive", (byte) 0));
        assertEquals(1, p.getInt("appointmentsDoneMask"));
        assertEquals(-1, ((int[]) p.get("unitTalkDialogue"))[5]);
        p.close();
    }

    @Test
    public void appointmentIsKeptThroughSaveAndLoad() throws Exception {
        Phone p = Phone.inNewGame();
        agree(p);
        p.press(BACK);
        p.waitFor(27);
        keys(p, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        p.press(OK);
        p.waitFor(58);
        keys(p, UP, OK);
        at(p, 1);
        p.waitUntilAlone(1);
        p.press(OK);
        at(p, 9);
        p.waitUntilAlone(9);
        assertEquals(1, p.getInt("actionActive"));
        assertEquals(4, p.getInt("actionStep"));
        assertEquals(0, p.getInt("actionIndex"));
        assertEquals(1980, p.getInt("meetingMinute"));
        assertEquals(12, ((int[]) p.get("unitTalkDialogue"))[5]);
        p.close();
    }

    /** Rule: the right soft key skips the rest of a story dialogue and closes it. */
    @Test
    public void rightSoftSkipsTheStoryDialogue() throws Exception {
        Phone p = Phone.atMainMenu();
        p.toIntroDialogue();
        at(p, 51);
        p.waitUntilAlone(51);
        p.press(BACK);
        p.waitUntilAlone(9);
        assertEquals("0 6 9", p.stack());
        p.close();
    }

    /** Rule: the first answer of a question outside an appointment starts no timed action. */
    @Test
    public void questionOutsideAnAppointmentKeepsTheClock() throws Exception {
        Phone p = Phone.inNewGame();
        int clock = p.getInt("currentMinute");
        ((int[]) p.get("arrivalDialogueIds"))[p.getInt("targetLevel")] = 12; // queues task 0's question
        p.set("levelEventChecked", false);
        at(p, 51);
        p.waitUntilAlone(51);
        p.press(OK);
        p.waitUntilAlone(9);
        assertEquals("0 6 9", p.stack());
        assertTrue("at minute " + p.getInt("currentMinute"), p.getInt("currentMinute") < clock + 60);
        p.close();
    }

    /** Presses Select on the screens that follow a talk until the location is back on top. */
    private static void toLocation(Phone p) throws Exception {
        for (int i = 0; i < 20 && p.top() != 9; i++) {
            Thread.sleep(500);
            p.press(OK);
        }
        p.waitUntilAlone(9);
    }

    /** Rule: item 3 grows the skill on the battle path only, not after the prompt's lane game. */
    @Test
    public void itemThreeAfterThePromptGrowsNoSkill() throws Exception {
        Phone p = Phone.inNewGame();
        byte[][] skills = (byte[][]) p.get("skillLevels");
        skills[6][3] = 1; // unit 6 has learned item 3: the battle path
        talk(p);
        at(p, 26);
        p.waitUntilAlone(26);
        p.press(OK);
        toLocation(p);
        assertEquals(2, skills[6][3]);
        skills[6][3] = 0; // as for a unit that has not learned it: the prompt, then the lane game
        talk(p);
        at(p, 26);
        p.waitUntilAlone(26);
        p.press(OK);
        NewGamesTest.started(p, 20, "laneGamePhase");
        p.set("cheatCodeEntered", true); // as the main menu's cheat does
        p.press(Phone.HASH);
        assertEquals(true, p.get("goalReached"));
        toLocation(p);
        assertEquals(0, skills[6][3]);
        p.close();
    }
}
