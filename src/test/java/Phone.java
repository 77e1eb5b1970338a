import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless, with its own MIDlet class loader (so that the
 * packs load) and memory record stores, and reads the game's state through that loader.
 */
public class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Class<?> game;
    final Object canvas;

    Phone() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "GloftOC.jad", "GloftOC"});
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        canvas = get("instance");
    }

    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static int key(String name) {
        switch (name) {
            case "up": return UP;
            case "down": return DOWN;
            case "left": return LEFT;
            case "right": return RIGHT;
            case "sel": return SELECT;
            case "ls": return LEFT_SOFT;
            case "rs": return RIGHT_SOFT;
            case "star": return '*';
            case "hash": return '#';
            default: return name.charAt(0);
        }
    }

    String stack() throws Exception {
        int[] stack = (int[]) get("menuStack");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i <= getInt("currentIndex"); i++) s.append(stack[i]).append(' ');
        return s.toString();
    }

    String show(String field) throws Exception {
        Object v = get(field);
        if (v instanceof int[]) return java.util.Arrays.toString((int[]) v);
        if (v instanceof byte[]) return java.util.Arrays.toString((byte[]) v);
        return String.valueOf(v);
    }

    /** The state on top of the stack. */
    int top() throws Exception {
        return ((int[]) get("menuStack"))[getInt("currentIndex")];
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

    void press(int key) throws Exception {
        Method down = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, key);
        Thread.sleep(150);
        up.invoke(canvas, key);
        Thread.sleep(150);
    }

    /** Waits up to ten seconds for state id to be on top. */
    boolean waitFor(int state) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (top() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
