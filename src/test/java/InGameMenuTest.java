/*
 * Walks through the in-game menu on screen 47. Its selection wraps between options 0 and 5. Option
 * 2 opens screen 53, option 3 opens screen 48, and option 0 returns to play on the same map and at
 * the same x. Option 5 ends the MIDlet for the whole JVM, so everything is checked in a single
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu (shared/JOBS.md 15); its Exit ends the MIDlet, so this class has one test. */
public class InGameMenuTest extends GameTest {
  static void chooseInGameOption(int option) throws InterruptedException {
    waitForScreen(47);
    while (canvas.menuSelection != option) {
      press(DOWN);
    }
    press(SELECT);
  }

  @Test
  public void leftSoftKeyOpensTheMenuOfSixOptions() throws Exception {
    startNewGame();
    hold(RIGHT, "x 40", () -> canvas.playerX >= 40);
    int x = canvas.playerX;
    press(LEFT_SOFT);
    // Screen 57 shows first and passes on to 47 by itself.
    assertEquals(57, canvas.screenState);
    waitForScreen(47);
    press(UP);
    assertEquals(5, canvas.menuSelection);
    press(DOWN);
    assertEquals(0, canvas.menuSelection);

    chooseInGameOption(2);
    assertEquals(53, canvas.screenState);
    press(SELECT);
    chooseInGameOption(3);
    assertEquals(48, canvas.screenState);
    press(RIGHT_SOFT);
    chooseInGameOption(0);
    // Returning to play passes through the level screen 8, then puts the player back where play
    // was left.
    waitForScreen(8);
    waitForScreen(34);
    assertEquals(x, canvas.playerX);
    assertEquals(0, GameCanvas.currentMap);

    backToMainMenu();
    startNewGame();
    press(LEFT_SOFT);
    // A fresh game is started so that Exit is chosen from play.
    chooseInGameOption(5);
    waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
