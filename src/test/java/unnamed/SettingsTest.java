/*
 * Saved settings: a page's data tags set userid, pass, music and sound; they are kept in RMS
 * UserData and a second start of the client on the same RMS sends them in its start-up form and
 * its login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Packet;
import stubs.StandInServer;

public class SettingsTest {
    private static StandInServer server;
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        server = startServer();
        home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        startClient("file");
        waitFor("the main menu", () -> GameManager.currentScreen == scene("mainmenu"), 20000);
    }

    @Test
    public void dataTagsAreSavedAndUsedAfterARestart() throws Exception {
        assertFalse("no account yet", server.formPosts().get(0).fields.containsKey("userId"));
        assertNotNull(server.waitFor(1, 11, 10000));
        server.sendText("1 8 \"show a=settings\"");
        waitFor("the settings page", () -> GameManager.settings.userId == 5 && !GameManager.settings.soundEnabled, 5000);
        assertEquals("five", GameManager.settings.password);
        assertTrue("music on", GameManager.settings.musicEnabled);

        int forms = server.formPosts().size();
        Process second = startClientProcess(home, 2);
        try {
            waitFor("the second start's form", () -> server.formPosts().size() > forms, 20000);
            Map fields = server.formPosts().get(forms).fields;
            assertEquals("5", fields.get("userId"));
            assertEquals("five", fields.get("pass"));
            assertNotNull("the second client's game channel", server.waitFor(1, 11, 20000));
            sleep(1000);
            server.sendText("1 8 \"show a=play\"");
            waitForLog(home, 2, "Say = show a=play", 5000);
            Packet login = server.waitFor(1, 1, 10000);
            assertNotNull("the second client's login", login);
            assertEquals(5, login.intField(0));
            assertEquals("five", login.stringField(1));
        } finally {
            second.destroy();
            second.waitFor();
        }
        UserProfile stored = new UserProfile();
        assertEquals(5, stored.userId);
        assertTrue("music kept", stored.musicEnabled);
        assertFalse("sound kept", stored.soundEnabled);
    }
}
