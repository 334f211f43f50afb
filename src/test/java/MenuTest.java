/*
 * Checks the start screens and the main-menu options that do not start play: wrap-around, Sound,
 * the four Help pages, the option-4 list and Continue with no save. One test loads a packed image
 * through readSizedImage and readImage from a stream that returns fewer bytes than asked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start and the main menu's screens (shared/JOBS.md 1-5, and Continue with no save). */
public class MenuTest extends GameTest {
  @Test
  public void startShowsTitleThenSplashThenMainMenu() {
    // GameTest.startGame fills screensSeen before any test runs. It records each new screen once,
    // in the order seen.
    assertEquals("1 11 46", screensSeen.toString());
  }

  @Test
  public void packedImagesLoadFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
    byte[] menu = Files.readAllBytes(Paths.get("src/main/resources/images/menu.bin"));
    // The sized form reads its own leading size. The unsized form gets the stream from byte 4,
    // with the size readInt takes from the start of the file.
    Image whole = canvas.readSizedImage(new ByteArrayInputStream(menu));
    Image sized = canvas.readSizedImage(inTwoPieces(menu, 0));
    Image unsized = canvas.readImage(inTwoPieces(menu, 4), canvas.readInt(new ByteArrayInputStream(menu)));
    // Each short read must still give the same image size as the whole-stream load.
    assertEquals(whole.getWidth() + "x" + whole.getHeight(), sized.getWidth() + "x" + sized.getHeight());
    assertEquals(whole.getWidth() + "x" + whole.getHeight(), unsized.getWidth() + "x" + unsized.getHeight());
  }

  /** The bytes from start on, as a stream whose first read stops 8 bytes in. */
  static InputStream inTwoPieces(byte[] bytes, int start) {
    // SequenceInputStream ends a read where its first stream ends, so the first read returns at
    // most 8 bytes however many are asked.
    return new SequenceInputStream(new ByteArrayInputStream(bytes, start, 8), new ByteArrayInputStream(bytes, start + 8, bytes.length - start - 8));
  }

  @Test
  public void leftAndRightCycleTheSixOptions() throws Exception {
    selectMainMenuOption(0);
    // LEFT from option 0 wraps to 5. The first RIGHT then wraps back to 0, and the next five reach
    // 5.
    press(LEFT);
    assertEquals(5, canvas.menuSelection);
    for (int option = 0; option < 6; option++) {
      press(RIGHT);
      assertEquals(option, canvas.menuSelection);
    }
    assertEquals(46, canvas.screenState);
  }

  @Test
  public void soundTurnsMusicOffAndOnAndReturns() throws Exception {
    selectMainMenuOption(2);
    press(SELECT);
    assertEquals(53, canvas.screenState);
    // On screen 53, menuIndex 1 turns music off. UP to index 0 turns it back on, and each choice
    // returns to the main menu.
    press(DOWN);
    assertEquals(1, canvas.menuIndex);
    press(SELECT);
    waitForScreen(46);
    assertFalse(canvas.soundEnabled);

    selectMainMenuOption(2);
    press(SELECT);
    press(UP);
    press(SELECT);
    waitForScreen(46);
    assertTrue(canvas.soundEnabled);
  }

  @Test
  public void helpOpensFourPagesThatScrollAndReturn() throws Exception {
    selectMainMenuOption(3);
    press(SELECT);
    assertEquals(48, canvas.screenState);
    // Help entries 0 to 3 open screens 49 to 52. Each holds more than four lines, so it can
    // scroll.
    for (int entry = 0; entry < 4; entry++) {
      assertEquals(entry, canvas.menuSelection);
      press(SELECT);
      assertEquals(49 + entry, canvas.screenState);
      assertTrue(canvas.lineCount > 4);
      if (entry == 2) {
        assertFitOnScreen(Actor.roleNames, 20);
      }
      // DOWN and the 8 key each scroll one line, and UP scrolls one back. Leaving with the right
      // soft key resets scrollOffset to 0.
      press(DOWN);
      press('8');
      assertEquals(2, canvas.scrollOffset);
      press(UP);
      assertEquals(1, canvas.scrollOffset);
      press(RIGHT_SOFT);
      assertEquals(48, canvas.screenState);
      assertEquals(0, canvas.scrollOffset);
      press(DOWN);
    }
    press(RIGHT_SOFT);
    assertEquals(46, canvas.screenState);
  }

  @Test
  public void optionFourListScrollsAndReturns() throws Exception {
    selectMainMenuOption(4);
    press('5');
    assertEquals(54, canvas.screenState);
    assertEquals(Actor.characterNames.length, canvas.lineCount);
    assertFitOnScreen(Actor.characterNames, 15);
    for (int i = 0; i < canvas.lineCount; i++) {
      // One DOWN per line stops at lineCount - 4, the last offset that still fills the view.
      press(DOWN);
    }
    assertEquals(canvas.lineCount - 4, canvas.scrollOffset);
    press(UP);
    assertEquals(canvas.lineCount - 5, canvas.scrollOffset);
    press(RIGHT_SOFT);
    assertEquals(46, canvas.screenState);
  }

  @Test
  public void continueWithNoSaveStaysOnTheMenu() throws Exception {
    selectMainMenuOption(1);
    press(SELECT);
    // With no save, Continue keeps the menu on screen 46 with option 1 still selected.
    frames(3);
    assertEquals(46, canvas.screenState);
    assertEquals(1, canvas.menuSelection);
  }

  /** Each line, drawn at x, ends inside the game's 128-pixel-wide screen. */
  static void assertFitOnScreen(String[] lines, int x) {
    for (int index = 0; index < lines.length; index++) {
      assertTrue(lines[index], x + GameCanvas.font.stringWidth(lines[index]) <= 128);
    }
  }
}
