import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window, once per JVM (each test class runs in a
 * JVM of its own), and presses keys through the canvas as the host does. Every test starts on the
 * main menu, and a test that ends in play is taken back there. Anything printed to System.err (a
 * stack trace from painting, loading or the loop) fails the test.
 */
public abstract class GameTest {
  /**
   * Host key codes. press maps each one to its keyState bit through the index -1 - code.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static GameMidlet midlet;
  static GameCanvas canvas;
  /** The screens seen from the start, each once, in order. */
  static final StringBuffer screensSeen = new StringBuffer();
  static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

  @BeforeClass
  public static void startGame() throws Exception {
    // The JDK prints a notice when Java Sound first makes this folder: make it first, silently.
    new File(System.getProperty("user.home"), ".java/.userPrefs").mkdirs();
    final PrintStream err = System.err;
    // Copies everything written to System.err into errors and still echoes it, so @After can fail
    // on it.
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        errors.write(b);
        err.write(b);
      }
    }, true));
    // With the system class loader the tests reach GameCanvas fields directly. MusicTest runs the
    // game the other way.
    Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    // startApp sets the canvas on the emulator's side, so poll until it is current.
    while (canvas == null) {
      canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
      Thread.sleep(1);
    }
    // Records every screen change until the main menu, 46, shows or 20 seconds pass. MenuTest
    // checks this sequence.
    int last = 0;
    long end = System.currentTimeMillis() + 20000;
    while (last != 46 && System.currentTimeMillis() < end) {
      if (canvas.screenState != last) {
        last = canvas.screenState;
        screensSeen.append(screensSeen.length() == 0 ? "" : " ").append(last);
      }
      Thread.sleep(2);
    }
  }

  @After
  public void endOnTheMainMenuWithNothingPrintedToErr() throws InterruptedException {
    // Only a test left in play is taken back. One left on a dialog or a menu is not.
    if (canvas.screenState == 34 && canvas.inGame) {
      backToMainMenu();
    }
    // errors is not cleared between tests, so text printed once fails this test and every later
    // test of the class.
    assertEquals("", errors.toString());
  }

  interface Check {
    boolean ok();
  }

  static void waitUntil(String what, Check check) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // Polls every 2 ms. The failure names the wait and the screen it timed out on.
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (screen " + canvas.screenState + ")");
      }
      Thread.sleep(2);
    }
  }

  static void waitForScreen(int screen) throws InterruptedException {
    waitUntil("screen " + screen, () -> canvas.screenState == screen);
  }

  /** Lets the loop run a few frames of 50 ms. */
  static void frames(int count) throws InterruptedException {
    // 60 ms per frame leaves some slack over the loop's 50 ms.
    Thread.sleep(60L * count);
  }

  /** Presses a key and releases it once the loop has taken it (or after five seconds). */
  static void press(int keyCode) throws InterruptedException {
    // A digit maps to 1 << digit, e.g. '5' gives 32. The others index the table by -1 - code, e.g.
    // UP, -1, gives 8192, and LEFT_SOFT, -6, gives 1024.
    int bit = keyCode >= '0' ? 1 << (keyCode - '0') : new int[] {8192, 32768, 4096, 16384, 65536, 1024, 2048}[-1 - keyCode];
    canvas.keyPressed(keyCode);
    long end = System.currentTimeMillis() + 5000;
    // Holds the key until the loop clears its bit, so a short press is never missed.
    while ((GameCanvas.keyState & bit) != 0 && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    canvas.keyReleased(keyCode);
    frames(2);
  }

  /** Runs the change between frames: the loop skips its logic while the canvas is not visible. */
  static void betweenFrames(Runnable change) throws InterruptedException {
    // Two frames make sure the loop has finished its current frame before any field changes.
    canvas.visible = false;
    frames(2);
    change.run();
    canvas.visible = true;
  }

  /** New game from the main menu, skipping the story crawl and the intro pan. */
  static void startNewGame() throws InterruptedException {
    startNewGameHolding("");
  }

  /** The same, with the digit keys held while New game is chosen. */
  static void startNewGameHolding(String digits) throws InterruptedException {
    selectMainMenuOption(0);
    for (int index = 0; index < digits.length(); index++) {
      // These digits are never released, so they stay held through the start.
      canvas.keyPressed(digits.charAt(index));
    }
    press(SELECT);
    waitForScreen(10);
    // Right soft skips the story crawl, screen 10, and then the intro pan, screen 58.
    press(RIGHT_SOFT);
    waitForScreen(58);
    press(RIGHT_SOFT);
    waitForScreen(34);
  }

  /** Reads the open dialog to its end: each typed-out page is moved on with a key. */
  static void readDialog() throws InterruptedException {
    // A dialog is open when play is paused and dialogLines is set.
    waitUntil("a dialog", () -> !canvas.inGame && canvas.dialogLines != null);
    String[] script = canvas.dialogLines;
    // The same array means the same script is still open. A new array or null means it has ended.
    while (canvas.dialogLines == script) {
      waitUntil("the page to type out", () -> !canvas.textPending || canvas.dialogLines != script);
      if (canvas.dialogLines == script) {
        // '0' moves a page on once it has typed out.
        press('0');
      }
    }
  }

  /** Leaves play through the in-game menu's option 4. */
  static void backToMainMenu() throws InterruptedException {
    waitForScreen(34);
    press(LEFT_SOFT);
    waitForScreen(47);
    // Option 4 of the in-game menu leads back to the main menu.
    while (canvas.menuSelection != 4) {
      press(DOWN);
    }
    press(SELECT);
    waitForScreen(46);
  }

  /** Holds a key until the check holds. */
  static void hold(int keyCode, String what, Check check) throws InterruptedException {
    canvas.keyPressed(keyCode);
    waitUntil(what, check);
    canvas.keyReleased(keyCode);
    // One frame lets the release reach the loop.
    frames(1);
  }

  /** The first monster of the kind on the map, or null. */
  static Monster monster(int kind) {
    for (int index = 0; index < canvas.sprites.length; index++) {
      if (canvas.sprites[index] != null && canvas.sprites[index].kind == kind) {
        return canvas.sprites[index];
      }
    }
    return null;
  }

  /** Moves the monster, with its patrol box, dx pixels right of the player. */
  static void moveBesidePlayer(Monster monster, int dx) throws InterruptedException {
    betweenFrames(() -> {
      // The spawn point and the 96-pixel patrol box move together with the position, so the
      // monster stays inside its own bounds.
      monster.posX = monster.spawnX = canvas.playerX + dx;
      monster.posY = monster.spawnY = canvas.playerY;
      monster.boundMinX = monster.posX - 96;
      monster.boundMaxX = monster.posX + 96;
      monster.boundMinY = monster.posY - 96;
      monster.boundMaxY = monster.posY + 96;
    });
  }

  /** The values of player level 2: a level costs 1000 + 100 x level of score. */
  static void assertLevel2() {
    assertEquals(2, canvas.playerLevel);
    assertEquals(525, canvas.maxHealth);
    assertEquals(2100, canvas.levelUpScore);
    assertEquals(105, canvas.attackDamage);
  }

  /** Moves the main menu's selection to option with the right arrow. */
  static void selectMainMenuOption(int option) throws InterruptedException {
    waitForScreen(46);
    // Right wraps around the six options, so the loop always reaches the option asked for.
    while (canvas.menuSelection != option) {
      press(RIGHT);
    }
  }
}
