/*
 * Device stand-in, not MicroEmulator's media manager: MicroEmulator has no camera and plays no
 * video (its createPlayer(String) returns null), so this replacement answers the one member the
 * client calls with the stand-in players of stubs.device.
 */
package javax.microedition.media;

import stubs.device.StandInPlayer;

public final class Manager {
    public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
        return new StandInPlayer(locator);
    }
}
