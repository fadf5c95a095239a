/*
 * The resource cache: a second start on the same RMS loads the world, templates, views and
 * images from RMS Store/StoreList_N and asks the server for none of them again.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Packet;
import stubs.StandInServer;

public class ResourceCacheTest {
    private static StandInServer server;
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        server = startServer();
        home = Files.createTempDirectory("rms").toFile();
    }

    private static String batchNames() {
        String names = "";
        for (Packet request : server.received(2, 100)) {
            if (request.intField(0) % 100 == 1) {
                names += request.stringField(1) + "&";
            }
        }
        return names;
    }

    /** The resource names of batch URLs: a0=name&...&a1=name&... */
    private static java.util.List<String> names(String urls) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (String param : urls.split("&")) {
            if (param.matches(".*a[0-9]+=.*")) {
                names.add(param.substring(param.indexOf('=') + 1));
            }
        }
        return names;
    }

    @Test
    public void secondStartLoadsResourcesFromTheStore() throws Exception {
        System.setProperty("user.home", home.getPath());
        startClient("file");
        // the game comes after a loading, at whose end the cache is saved
        playAs(1, "secret");
        sleep(1000);
        // what the game's first frames asked for (the ground's tiles, img_15) is saved at the end of the next loading
        int loadings = server.received(1, 14).size();
        server.send(1, 14, 1);
        waitFor("the next loading's end", () -> server.received(1, 14).size() > loadings, 10000);
        String firstNames = batchNames();
        for (String name : new String[] {"world_1", "obj_2", "view_1", "img_1"}) {
            assertTrue(name + " asked on the first start", firstNames.indexOf("=" + name + "&") > 0);
        }
        int forms = server.formPosts().size();

        Process second = startClientProcess(home, 2);
        // the first client stays idle in this JVM; the second one asks for anything it lacks
        waitFor("the second start's form", () -> server.formPosts().size() > forms, 20000);
        waitForLog(home, 2, "Save all data", 10000);
        sleep(2000);
        second.destroy();
        second.waitFor();
        // view_0 is asked by every text label and never served, so it is asked on every start
        for (String name : names(batchNames().substring(firstNames.length()))) {
            assertTrue(name + " asked again", firstNames.indexOf("=" + name + "&") < 0 || name.equals("view_0"));
        }
    }
}
