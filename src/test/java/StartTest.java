import static org.junit.Assert.assertEquals;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Start the app: sound prompt, title, main menu. */
public class StartTest {

    @Test
    public void soundPromptThenTitleThenMainMenu() throws Exception {
        Phone p = new Phone();
        assertEquals(42, p.top());
        p.press(Phone.SELECT);
        p.waitFor(74);
        assertEquals(74, p.top());
        p.press(Phone.SELECT);
        p.waitFor(1);
        p.waitUntilAlone(1);
        assertEquals("0 1", p.stack());
        p.close();
    }

    /** Rule: a preloaded sheet drawn in a palette that it did not cache draws nothing, and goes on. */
    @Test
    public void preloadedSheetSkipsAnUncachedPalette() throws Exception {
        Phone p = Phone.atMainMenu();
        p.close();
        Object node = p.get("hudWidget");
        Object sheet = node.getClass().getField("font").get(node);
        sheet.getClass().getField("currentPalette").setInt(sheet, 1);
        Method draw = sheet.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class,
                int.class, int.class, int.class, int.class);
        draw.invoke(sheet, Image.createImage(176, 208).getGraphics(), 0, 0, 10, 10, 0, 0);
    }
}
