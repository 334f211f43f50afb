/*
 * Choosing main-menu option 5 makes the loop end the MIDlet. The test passes once MicroEmulator's
 * current MIDlet is no longer the game.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (shared/JOBS.md 6). */
public class ExitTest extends GameTest {
  @Test
  public void exitEndsTheLoopAndTheMidlet() throws Exception {
    selectMainMenuOption(5);
    press(SELECT);
    waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
