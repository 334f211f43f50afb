/*
 * JUnit tests that drive a new game on map 0 through key presses, holds and frame waits inherited
 * from GameTest, then check canvas fields: screen state codes, player position, camera, score and
 * dialog paging. Most tests begin with startNewGame and end back in play, screen 34.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** New game and play on map 0 (shared/JOBS.md 7, 8, 9, 11 and 14). */
public class PlayTest extends GameTest {
  /** Swings until the monster is gone from the map, reading any dialog that opens. */
  static void swingUntilGone(Monster monster) throws InterruptedException {
    // A 20-second deadline ends the loop even if the monster never dies, so the assertion below
    // fails instead of the test hanging.
    long end = System.currentTimeMillis() + 20000;
    // The monster counts as gone once monster(kind) no longer returns this same object.
    while (monster(monster.kind) == monster && System.currentTimeMillis() < end) {
      // '5' swings only while in game; when a dialog has taken over, it is read through so
      // swinging can resume.
      if (canvas.inGame) {
        press('5');
      } else {
        readDialog();
      }
    }
    assertNotEquals(monster, monster(monster.kind));
  }

  @Test
  public void theSwordKillsAMonsterForItsReward() throws Exception {
    startNewGame();
    Monster monster = monster(1);
    moveBesidePlayer(monster, 12);
    readDialog();
    swingUntilGone(monster);
    assertEquals(3, monster.phase);
    assertTrue(monster.health <= 0);
    // Score equals exactly the reward, so after a new game this kill alone has scored.
    assertEquals(monster.rewardValue, canvas.playerScore);
  }

  @Test
  public void newGameRunsCrawlLoadingIntroThenPlay() throws Exception {
    selectMainMenuOption(0);
    press(SELECT);
    // Screen 10 follows New Game; right soft moves on through 56 and 58, which shows map 0 with x
    // 397, and a second right soft reaches play on 34 with x reset to 0.
    assertEquals(10, canvas.screenState);
    press(RIGHT_SOFT);
    waitForScreen(56);
    waitForScreen(58);
    assertEquals(0, GameCanvas.currentMap);
    assertEquals(397, canvas.playerX);
    press(RIGHT_SOFT);
    waitForScreen(34);
    assertEquals(0, canvas.playerX);
    assertEquals(336, canvas.playerY);
    assertTrue(canvas.inGame);
    assertEquals(500, canvas.playerHealth);
    frames(5);
  }

  @Test
  public void movingStopsAtTilesAndEdgesAndTheCameraFollows() throws Exception {
    startNewGame();
    hold('2', "the wall above", () -> canvas.playerY <= 320);
    frames(3);
    assertEquals(320, canvas.playerY);
    hold(RIGHT, "x past 120", () -> canvas.playerX > 120);
    // The camera keeps the player 56 pixels from the screen's left edge: for playerX 121, cameraX
    // is 121 + 8 - 64 = 65 and mapTileX is 65 / 16 % 9 = 4.
    assertEquals(canvas.playerX + 8 - 64, GameCanvas.cameraX);
    assertEquals(56, canvas.screenX);
    assertEquals(GameCanvas.cameraX / 16 % 9, canvas.mapTileX);
    hold(DOWN, "the bottom edge", () -> canvas.playerY == 368);
    frames(3);
    assertEquals(368, canvas.playerY);
  }

  @Test
  public void pauseByKeyAndByHidingTheCanvas() throws Exception {
    startNewGame();
    press(RIGHT_SOFT);
    assertEquals(55, canvas.screenState);
    press(RIGHT_SOFT);
    assertEquals(34, canvas.screenState);
    Display display = Display.getDisplay(midlet);
    // Showing another Displayable hides the canvas, which pauses it to screen 55.
    display.setCurrent(new Form("elsewhere"));
    waitForScreen(55);
    display.setCurrent(canvas);
    // The unpause key is pressed only once the canvas reports itself visible again.
    waitUntil("the canvas shown", () -> canvas.visible);
    press(RIGHT_SOFT);
    assertEquals(34, canvas.screenState);
  }

  @Test
  public void dialogTypesOutAndKeysMoveItOn() throws Exception {
    startNewGame();
    hold(UP, "y 320", () -> canvas.playerY <= 320);
    hold(RIGHT, "the figure", () -> !canvas.inGame);
    assertEquals(0, canvas.bossStage);
    waitUntil("the first page typed out", () -> canvas.dialogLines != null && !canvas.textPending);
    assertNotNull(GameCanvas.dialogBox);
    assertTrue(canvas.pageCount > 1);
    press('0');
    assertFalse(canvas.inGame);
    assertEquals(2, canvas.lineCharIndex);
    readDialog();
    // Finishing the first dialog raises bossStage to 1 and opens the figure's second, two-line
    // dialog.
    waitUntil("the figure's dialog", () -> !canvas.inGame && canvas.bossStage == 1);
    assertEquals(2, canvas.dialogLines.length);
    readDialog();
    assertEquals(34, canvas.screenState);
    assertTrue(canvas.levelVisited[0]);
  }
}
