/*
 * Starts its own MicroEmulator instance with the game taken from target/classes and drives it only
 * by reflection. field reads a canvas field by name, press calls keyPressed and keyReleased, and
 * tune reads the tick length of the host player's sequence. The test checks the tune on screens 58
 * and 34, that screen 55 drops the player, and that turning sound off from the in-game menu leaves
 * none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The music (shared/JOBS.md 7 and 14). playMidi finds the tunes through String's class, which
 * only MicroEmulator's MIDlet class loader serves, so here the game runs on that loader and is
 * reached by reflection.
 */
public class MusicTest {
  /**
   * Held as Object because GameCanvas here comes from the MIDlet loader, so it is a different
   * class from the one this test compiles against.
   */
  static Object canvas;

  static Object field(String name) throws Exception {
    Field field = canvas.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }

  static void waitForScreen(int screen) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    // field returns a boxed value, so it is compared with equals against the boxed screen number.
    while (!field("screenState").equals(screen) && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    assertEquals(screen, field("screenState"));
  }

  static void press(int keyCode) throws Exception {
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    long end = System.currentTimeMillis() + 5000;
    // Waits until keyState reads 0, the sign that the loop has taken the key, or until five
    // seconds pass.
    while (!field("keyState").equals(0) && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
    // 120 ms covers about two 50 ms frames, so the loop handles the release before the next press.
    Thread.sleep(120);
  }

  /** Waits for the host's player to be handed the tune, a sequence as long as the resource's. */
  static void assertPlays(String resource) throws Exception {
    // Tick length identifies the tune: the host player's sequence must match the length read from
    // the same resource.
    long ticks = MidiSystem.getSequence(MusicTest.class.getResourceAsStream(resource)).getTickLength();
    long end = System.currentTimeMillis() + 5000;
    while (tune() != ticks && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    assertEquals(ticks, tune());
  }

  static long tune() throws Exception {
    Object music = field("music");
    if (music == null) {
      // No player means no tune. -1 can never equal a sequence's tick length.
      return -1;
    }
    Field sequence = music.getClass().getDeclaredField("sequence");
    sequence.setAccessible(true);
    return ((Sequence) sequence.get(music)).getTickLength();
  }

  @Test
  public void newGamePlaysStartThenRunWhileSoundIsOn() throws Exception {
    Headless.main(new String[] {"--appclasspath", "target/classes", "GameMidlet"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    while (canvas == null) {
      canvas = Display.getDisplay(midlet).getCurrent();
      Thread.sleep(1);
    }
    waitForScreen(46);
    // SELECT on the default option 0 starts a new game, and RIGHT_SOFT skips the story crawl to
    // screen 58.
    press(GameTest.SELECT);
    press(GameTest.RIGHT_SOFT);
    waitForScreen(58);
    assertPlays("/images/start.mid");
    waitForScreen(34);
    assertPlays("/images/run.mid");

    // RIGHT_SOFT during play opens screen 55, which leaves no player. A second press returns to
    // play with run.mid.
    press(GameTest.RIGHT_SOFT);
    assertEquals(55, field("screenState"));
    assertNull(field("music"));
    press(GameTest.RIGHT_SOFT);
    assertPlays("/images/run.mid");

    press(GameTest.LEFT_SOFT);
    waitForScreen(47);
    // Two DOWN presses reach option 2, Sound. Its option 1 turns music off, and option 0 of the
    // menu then returns to play with no player.
    press(GameTest.DOWN);
    press(GameTest.DOWN);
    press(GameTest.SELECT);
    waitForScreen(53);
    press(GameTest.DOWN);
    press(GameTest.SELECT);
    waitForScreen(47);
    press(GameTest.SELECT);
    waitForScreen(34);
    assertNull(field("music"));
  }
}
