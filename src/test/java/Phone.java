import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless, with its own MIDlet class loader (so that the
 * packs load) and memory record stores; presses keys through the canvas and reads the game's own
 * state through that class loader.
 */
public class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = '*', HASH = '#';

    final MIDlet midlet;
    final Class<?> game;
    final Object canvas;

    /** Starts the MIDlet and waits for the sound prompt. */
    Phone() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "GloftOC.jad", "GloftOC"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        canvas = get("instance");
        waitFor(42);
    }

    /** Starts the MIDlet and answers the sound prompt and the title, up to the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone p = new Phone();
        p.press(SELECT);
        p.waitFor(74);
        p.press(SELECT);
        p.waitFor(1);
        p.waitUntilAlone(1);
        return p;
    }

    /** Starts the MIDlet, then a new game from the main menu (see newGame). */
    static Phone inNewGame() throws Exception {
        Phone p = atMainMenu();
        p.newGame();
        return p;
    }

    /** From the main menu: new game with the first hero, up to its first location. */
    void newGame() throws Exception {
        toIntroDialogue();
        skipDialogue();
        waitUntilAlone(9);
    }

    /** From the main menu: new game with the first hero, up to its intro dialogue (51). */
    void toIntroDialogue() throws Exception {
        moveTo(1);
        press(SELECT);
        waitFor(39);
        Thread.sleep(1000);
        press(SELECT);
        waitFor(51);
    }

    /** Presses Select until the story dialogue on top (51) has closed. */
    void skipDialogue() throws Exception {
        for (int i = 0; i < 30 && top() == 51; i++) {
            Thread.sleep(500);
            press(SELECT);
        }
    }

    Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases each key in turn, as a player does. */
    void press(int... keys) throws Exception {
        Method down = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        for (int key : keys) {
            down.invoke(canvas, key);
            Thread.sleep(150);
            up.invoke(canvas, key);
            Thread.sleep(150);
        }
    }

    /**
     * Walks the hero with single key presses until it stands within 4 pixels of (x, y); steps
     * by position, so a slow frame that walks less does not matter.
     */
    void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 40; i++) {
            int dx = x - ((int[]) get("actorX"))[0], dy = y - ((int[]) get("actorY"))[0];
            if (Math.abs(dx) > 4) {
                press(dx < 0 ? LEFT : RIGHT);
            } else if (Math.abs(dy) > 4) {
                press(dy < 0 ? UP : DOWN);
            } else {
                break;
            }
        }
        Thread.sleep(500);
    }

    /** Waits until the game has painted n more frames. */
    void awaitFrames(int n) throws Exception {
        int tick = getInt("frameCounter");
        for (int i = 0; i < 100 && getInt("frameCounter") < tick + n; i++) {
            Thread.sleep(20);
        }
    }

    /** The cursor of the state on top. */
    int cursor() throws Exception {
        return ((int[]) get("cursorPositions"))[getInt("currentIndex")];
    }

    /** Presses Down until the cursor of the menu on top is on the entry id (choiceIds). */
    void moveTo(int entry) throws Exception {
        for (int i = 0; i < 12 && ((byte[]) get("choiceIds"))[cursor()] != entry; i++) {
            press(DOWN);
            awaitFrames(2);
        }
        Assert.assertEquals(entry, ((byte[]) get("choiceIds"))[cursor()]);
    }

    /** The state on top of the stack. */
    int top() throws Exception {
        return ((int[]) get("menuStack"))[getInt("currentIndex")];
    }

    /** The state stack from the bottom, like "0 6 9 51". */
    String stack() throws Exception {
        int[] stack = (int[]) get("menuStack");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i <= getInt("currentIndex"); i++) {
            s.append(i > 0 ? " " : "").append(stack[i]);
        }
        return s.toString();
    }

    /** Waits up to fifteen seconds for state id to be on top; true when it is. */
    boolean waitFor(int state) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (top() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until state id has stayed on top for half a second (loaders pushed on entry are done). */
    void waitUntilAlone(int state) throws Exception {
        for (int i = 0, calm = 0; i < 300 && calm < 10; i++) {
            calm = top() == state ? calm + 1 : 0;
            Thread.sleep(50);
        }
    }

    /**
     * Ends the game as its own exit does: the loop stops, saves and destroys the MIDlet. Waiting
     * for its thread keeps that from reaching the MIDlet that the next test starts.
     */
    void close() throws Exception {
        set("running", false);
        ((Thread) get("gameThread")).join(10000);
    }
}
