import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window, once per JVM (each test class runs in a
 * JVM of its own), and presses keys through the canvas as the host does. Every test starts and
 * ends on the main menu. Anything printed to System.err (a stack trace from painting, loading or
 * the loop) fails the test.
 */
public abstract class GameTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static GameMidlet midlet;
  static GameCanvas canvas;
  /** The screens seen from the start, each once, in order. */
  static final StringBuffer screensSeen = new StringBuffer();
  static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

  @BeforeClass
  public static void startGame() throws Exception {
    if (midlet != null) {
      return;
    }
    final PrintStream err = System.err;
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        errors.write(b);
        err.write(b);
      }
    }, true));
    Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    while (canvas == null) {
      canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
      Thread.sleep(1);
    }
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
  public void nothingPrintedToErr() {
    assertEquals("", errors.toString());
  }

  interface Check {
    boolean ok();
  }

  static void waitUntil(String what, Check check) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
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
    Thread.sleep(60L * count);
  }

  /** Presses and releases a key, held for three frames. */
  static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    frames(3);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  /** Moves the main menu's selection to option with the right arrow. */
  static void selectMainMenuOption(int option) throws InterruptedException {
    waitForScreen(46);
    while (canvas.menuSelection != option) {
      press(RIGHT);
    }
  }
}
