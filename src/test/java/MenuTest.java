/*
 * Checks main-menu and options behaviour through the Phone harness, giving each key two frames so
 * assertions see the game's reaction. Helpers reach a paused new game and wait for the MIDlet to
 * shut down. A restart helper starts the MIDlet again in the same emulator, where a freshly loaded
 * GameCanvas class reads the record stores written on exit. Its static fields are then read by
 * reflection. Screens are checked through the id stack the harness prints as a space-separated
 * string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Main menu jobs: sound, help, about, more games, exit; menu navigation and the options record. */
public class MenuTest {

    /** Presses the keys, each followed by two frames, so that the game has handled it. */
    private static void press(Phone p, int... keys) throws Exception {
        for (int key : keys) {
            // Two frames per key let the run loop consume the key before the next key or an
            // assertion.
            p.press(key);
            p.awaitFrames(2);
        }
    }

    private static boolean music(Phone p) throws Exception {
        return (Boolean) p.get("musicOn");
    }

    /** From the main menu: a new game up to its first location, then pause. */
    private static void newGamePaused(Phone p) throws Exception {
        p.newGame();
        press(p, Phone.RIGHT_SOFT);
        // Waiting until the pause menu is alone lets its arrival finish before entries are chosen.
        assertTrue(p.waitFor(27));
        p.waitUntilAlone(27);
    }

    /** Waits for the run loop to end and the MIDlet to be destroyed (destroyApp drops background). */
    private static void waitForExit(Phone p) throws Exception {
        // Polls for up to 10 s, 100 ms apart, until background becomes null.
        for (int i = 0; i < 100 && p.get("background") != null; i++) {
            Thread.sleep(100);
        }
        assertEquals(null, p.get("background"));
    }

    @Test
    public void soundOnOffAtPromptMainMenuAndPause() throws Exception {
        // A fresh Phone starts at the sound prompt, where row 1 leaves music off and leads to
        // screen 74. SELECT there reaches the main menu.
        Phone p = new Phone();
        assertEquals(0, p.cursor());
        press(p, Phone.DOWN, Phone.SELECT);
        p.waitFor(74);
        assertFalse(music(p));
        press(p, Phone.SELECT);
        p.waitFor(1);
        p.waitUntilAlone(1);
        // Main-menu entry 3 toggles sound each time: first on, then off again. Pause-menu entry 5
        // turns it back on and leaves the pause menu on top.
        p.moveTo(3);
        press(p, Phone.SELECT);
        assertTrue(music(p));
        press(p, Phone.SELECT);
        assertFalse(music(p));
        newGamePaused(p);
        p.moveTo(5);
        press(p, Phone.SELECT);
        assertTrue(music(p));
        assertEquals(27, p.top());
        p.close();
    }

    @Test
    public void helpPagesFromMainMenuAndPauseMenu() throws Exception {
        Phone p = Phone.atMainMenu();
        // Entry 5 opens help (4) at page 0. Four DOWNs stop at page 3, and UP goes back one page.
        p.moveTo(5);
        press(p, Phone.SELECT);
        p.waitFor(4);
        assertEquals("0 1 4", p.stack());
        press(p, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, p.getInt("textPageIndex"));
        press(p, Phone.UP);
        assertEquals(2, p.getInt("textPageIndex"));
        press(p, Phone.RIGHT_SOFT);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        newGamePaused(p);
        // From the pause menu, entry 6 opens the same help reset to page 0. RIGHT_SOFT returns to
        // the pause menu, not to the main menu.
        p.moveTo(6);
        press(p, Phone.SELECT);
        p.waitFor(4);
        assertTrue(p.stack().endsWith("27 4"));
        assertEquals(0, p.getInt("textPageIndex"));
        press(p, Phone.RIGHT_SOFT);
        p.waitFor(27);
        assertTrue(p.stack().endsWith("9 27"));
        p.close();
    }

    /** Rule: wrapping goes on past a word, after the first line, that is wider than the line. */
    @Test(timeout = 60000)
    public void wrappingAWordWiderThanTheLineEnds() throws Exception {
        Phone p = Phone.atMainMenu();
        p.close();
        Object font = p.get("textRenderer");
        Method wrap = font.getClass().getMethod("drawWrapped", Graphics.class, String.class,
                int.class, int.class, int.class, int.class, int.class, int.class);
        // The renderer is still usable after close and draws here into an off-screen 176 by 208
        // image.
        Graphics g = Image.createImage(176, 208).getGraphics();
        // At width 60, efghijklmnop is wider than a line. The call must return, and its result
        // must exceed 2. The 60 s timeout turns an endless wrap into a failure.
        assertTrue((Integer) wrap.invoke(font, g, "ab cd efghijklmnop q", 0, 1, 60, 0, 0, 0) > 2);
    }

    @Test
    public void aboutPagesShowTheVersion() throws Exception {
        Phone p = Phone.atMainMenu();
        // Entry 6 opens about (5). Page 0 is text 0 of group 3 with the MIDlet-Version property
        // filled in, and ten DOWNs stop at page 8.
        p.moveTo(6);
        press(p, Phone.SELECT);
        p.waitFor(5);
        assertEquals(0, p.getInt("textPageIndex"));
        String page0 = (String) p.call("formatTemplate", p.call("getText", 3, 0),
                new String[] {p.midlet.getAppProperty("MIDlet-Version")});
        assertTrue(page0, page0.contains("1.0.0"));
        for (int i = 0; i < 10; i++) {
            press(p, Phone.DOWN);
        }
        assertEquals(8, p.getInt("textPageIndex"));
        press(p, Phone.RIGHT_SOFT);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        p.close();
    }

    @Test
    public void moreGamesBrowseAndOpenALink() throws Exception {
        List<String> messages = new Vector<>();
        // Collects every emulator message text so the link opened on exit can be checked
        // afterwards.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone p = Phone.atMainMenu();
        p.moveTo(4);
        press(p, Phone.SELECT);
        p.waitFor(66);
        // Waits up to 10 s for the more-games screen (66) to become active before keys count.
        for (int i = 0; i < 100 && !(Boolean) p.get("menuActive"); i++) {
            Thread.sleep(100);
        }
        assertEquals("0 1 66", p.stack());
        press(p, Phone.RIGHT);
        assertEquals(1, p.getInt("selection"));
        // Selection wraps both ways over indexes 0 to 3. RIGHT from 0 gives 1, LEFT twice from 1
        // gives 0 then 3, and RIGHT twice from 3 gives 0 then 1.
        press(p, Phone.LEFT, Phone.LEFT);
        assertEquals(3, p.getInt("selection"));
        press(p, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, p.getInt("selection"));
        // Choosing a game sets gameUrlChosen and shuts the MIDlet down, and the link then appears
        // among the messages.
        press(p, Phone.SELECT);
        assertTrue((Boolean) p.get("gameUrlChosen"));
        waitForExit(p);
        Thread.sleep(500);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/t0-115"));
        p.close();
    }

    @Test
    public void exitAsksFirstThenSavesOptionsAndGame() throws Exception {
        Phone p = Phone.atMainMenu();
        // Exit (entry 7) asks on screen 58 with the cursor on row 1. After UP moves it, hideNotify
        // and showNotify put it back on row 1, so SELECT answers No.
        p.moveTo(7);
        press(p, Phone.SELECT);
        p.waitUntilAlone(58);
        assertEquals(1, p.cursor());
        press(p, Phone.UP);
        assertEquals(0, p.cursor());
        p.call("hideNotify");
        p.call("showNotify");
        Thread.sleep(500);
        assertEquals(1, p.cursor());
        press(p, Phone.SELECT);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        newGamePaused(p);
        // Pause-menu entry 8 asks the same question. Yes exits, writing exactly one options record
        // and the game save.
        p.moveTo(8);
        press(p, Phone.SELECT);
        p.waitUntilAlone(58);
        press(p, Phone.UP, Phone.SELECT);
        waitForExit(p);
        assertEquals(1, RecordStore.openRecordStore("TheOCOptions", false).getNumRecords());
        assertTrue((Boolean) p.call("hasSaveRecord"));
        p.close();
    }

    @Test
    public void menuCursorWrapsPagesAndComesBack() throws Exception {
        Phone p = Phone.atMainMenu();
        int rows = ((byte[]) p.get("choiceIds")).length;
        assertEquals(0, p.cursor());
        // UP from row 0 wraps to the last row and scrolls so it is the last of six visible rows;
        // with 8 rows the offset is 2. DOWN wraps back to row 0 with offset 0.
        press(p, Phone.UP);
        assertEquals(rows - 1, p.cursor());
        assertEquals(rows - 6, p.getInt("scrollOffset"));
        press(p, Phone.DOWN);
        assertEquals(0, p.cursor());
        assertEquals(0, p.getInt("scrollOffset"));
        // Entry 2 switches the menu to page 1 in place. RIGHT_SOFT returns to page 0 with the same
        // cursor row and the same row count.
        p.moveTo(2);
        int row = p.cursor();
        press(p, Phone.SELECT);
        assertEquals(1, p.getInt("menuPage"));
        press(p, Phone.RIGHT_SOFT);
        assertEquals(0, p.getInt("menuPage"));
        assertEquals(row, p.cursor());
        assertEquals(rows, ((byte[]) p.get("choiceIds")).length);
        p.moveTo(7);
        press(p, Phone.SELECT);
        p.waitUntilAlone(58);
        // RIGHT_SOFT on the exit question cancels it and leaves the main menu on top.
        press(p, Phone.RIGHT_SOFT);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        p.close();
    }

    /**
     * Starts the MIDlet again in the same emulator, so with the same record stores, after it has
     * exited, and waits for its sound prompt; returns the new GameCanvas class (its state is static).
     */
    private static Class<?> restart() throws Exception {
        // Common.instance is private, so reflection fetches the running emulator object and calls
        // initMIDlet on it.
        Class<?> common = Class.forName("org.microemu.app.Common");
        Field instance = common.getDeclaredField("instance");
        instance.setAccessible(true);
        common.getMethod("initMIDlet", boolean.class).invoke(instance.get(null), true);
        // The new MIDlet's class loader yields a GameCanvas class with its own static state,
        // distinct from the Phone's.
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        // Polls up to 15 s, 50 ms apart, until the new run shows index 1 with screen 42 on the
        // stack.
        for (int i = 0; i < 300 && (staticInt(game, "currentIndex") != 1
                || ((int[]) staticGet(game, "menuStack"))[1] != 42); i++) {
            Thread.sleep(50);
        }
        return game;
    }

    private static Object staticGet(Class<?> game, String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int staticInt(Class<?> game, String name) throws Exception {
        return ((Number) staticGet(game, name)).intValue();
    }

    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        Phone p = Phone.atMainMenu();
        // Starts with moreGamesVisited false, turns sound off with entry 3, visits more games and
        // exits with Yes, so the options record holds both changes.
        assertFalse((Boolean) p.get("moreGamesVisited"));
        p.moveTo(3);
        press(p, Phone.SELECT);
        assertFalse(music(p));
        p.moveTo(4);
        press(p, Phone.SELECT);
        p.waitFor(66);
        Thread.sleep(1000);
        press(p, Phone.RIGHT_SOFT);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        p.moveTo(7);
        press(p, Phone.SELECT);
        p.waitUntilAlone(58);
        press(p, Phone.UP, Phone.SELECT);
        waitForExit(p);
        Class<?> game = restart();
        assertTrue(game != p.game);
        // The restarted class reads back the saved options: the prompt cursor sits on row 1 and
        // moreGamesVisited is true.
        assertEquals(42, ((int[]) staticGet(game, "menuStack"))[1]);
        assertEquals(1, ((int[]) staticGet(game, "cursorPositions"))[1]);
        assertTrue((Boolean) staticGet(game, "moreGamesVisited"));
        MIDlet again = MIDletBridge.getCurrentMIDlet();
        // destroyApp is protected on MIDlet. Calling it stops the restarted MIDlet before the
        // Phone is closed.
        Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(again, true);
        p.close();
    }
}
