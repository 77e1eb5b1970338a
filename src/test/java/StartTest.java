import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainMenu() throws Exception {
        Phone p = new Phone();
        assertTrue("sound prompt", p.waitFor(42));
        p.press(Phone.SELECT);
        assertTrue("title", p.waitFor(74));
        p.press(Phone.SELECT);
        assertTrue("main menu", p.waitFor(1));
    }
}
