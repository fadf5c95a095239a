/*
 * The start with no server listening on the JAD's ports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void start() {
        startClient();
    }

    @Test
    public void logoSceneShowsTheLogoThenTheNextScreen() {
        assertTrue("the logo scene comes first", GameManager.currentScreen == scene("logo"));
        waitFor("the logo in the middle", () -> pixel(screen(), 120, 160) == 0xFFFFFF, 1000);
        assertTrue("the logo scene shows it", GameManager.currentScreen == scene("logo"));
        assertEquals("black around it", 0x000000, pixel(screen(), 10, 10));
        int frames = Util.renderCount;
        waitFor("the main loop to paint", () -> Util.renderCount > frames + 5, 5000);
        waitFor("the next screen", () -> GameManager.currentScreen != scene("logo"), 10000);
    }

    @Test
    public void offlineStartShowsNoInternetConnection() {
        waitFor("the message box", () -> GameManager.currentScreen == Actions.messagePage, 10000);
        assertEquals("No Internet Connection|", pageText(Actions.messagePage));
    }
}
