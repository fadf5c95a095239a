/*
 * The photo form and the video object, through the device stand-ins of stubs/.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ClientHarness.*;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.FormPost;
import stubs.StandInServer;
import stubs.device.StandInPlayer;

public class DeviceTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() {
        System.setProperty("supports.video.capture", "true");
        server = startServer();
        startClient();
        waitForMainMenu();
    }

    @Test
    public void photoAnchorPostsTheSnapshotWithTheForm() {
        waitFor("channel 1", () -> server.send(1, 8, "show a=photo"), 5000);
        waitFor("the photo page", () -> GameManager.currentScreen == Actions.mainPage
                && findView(Actions.mainPage, Anchor.class) != null, 5000);
        int posted = server.formPosts().size();
        tapView(Actions.mainPage, findView(Actions.mainPage, Anchor.class));
        StandInPlayer camera = (StandInPlayer) VideoCapture.player;
        assertNotNull("the viewfinder", camera);
        assertEquals("nothing posted before the key", posted, server.formPosts().size());
        press('5');
        waitFor("the form post", () -> server.formPosts().size() > posted, 5000);
        List<FormPost> posts = server.formPosts();
        FormPost post = posts.get(posts.size() - 1);
        assertEquals("me", post.fields.get("caption"));
        byte[] photo = post.files.get("photo");
        assertNotNull("the camera's snapshot", camera.snapshot);
        assertArrayEquals("the photo as a file part, as the camera gave it", camera.snapshot, photo);
        waitFor("the reply page", () -> pageText(Actions.mainPage).indexOf("Photo received") >= 0, 5000);
        press(SOFT_RIGHT);
    }

    @Test
    public void showVideoPlaysTheFileAndEnds() {
        waitFor("the main menu", () -> GameManager.currentScreen == scene("mainmenu"), 5000);
        tap(110, 80);
        java.util.Vector actions = (java.util.Vector) field(scene("mainmenu").getView(1000004), "actions");
        Widget video = null;
        for (int i = 0; i < actions.size(); i++) {
            if (((Widget) actions.elementAt(i)).type == 13) {
                video = (Widget) actions.elementAt(i);
            }
        }
        assertNotNull("a video widget", video);
        VideoPlayerThread thread = (VideoPlayerThread) field(video, "label");
        waitFor("the player", () -> thread.player != null, 2000);
        assertEquals("http://video.example/ms/online3/video_data/intro.3gp",
                     ((StandInPlayer) thread.player).getLocator());
        waitFor("the video to end", () -> !thread.isAlive(), (StandInPlayer.VIDEO_DURATION / 1000) + 3000);
        int frames = Util.renderCount;
        waitFor("the program to go on", () -> Util.renderCount > frames + 3, 3000);
    }
}
