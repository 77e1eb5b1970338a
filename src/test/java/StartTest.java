import static org.junit.Assert.assertEquals;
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
}
