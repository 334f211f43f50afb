/*
 * Checks doors, saving, Continue and game over. walkToTheDoorOfMap0 takes the player from map 0's
 * start to its door. The tests then check where the player lands and that the door saved one
 * record. They also check that Continue, from either menu, restores the saved score, health and
 * level, and that losing returns to the menu with Continue chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Doors, saving and continuing, and game over (shared/JOBS.md 12, 13 and 17). */
public class LevelTest extends GameTest {
  /** Walks from map 0's arrival to its door, reading the figure's dialogs on the way. */
  static void walkToTheDoorOfMap0() throws InterruptedException {
    // From the start the door is reached by going up to y 320 and then right. Any dialog met on
    // the way stops play and is read before walking on.
    hold(UP, "y 320", () -> canvas.playerY <= 320);
    while (canvas.screenState == 34) {
      hold(RIGHT, "the door", () -> canvas.screenState != 34 || !canvas.inGame);
      if (!canvas.inGame) {
        readDialog();
      }
    }
  }

  @Test
  public void aVisitedLevelsDoorLeadsOnAndSavesAndItsArrivalZoneLeadsBack() throws Exception {
    startNewGame();
    walkToTheDoorOfMap0();
    assertTrue(canvas.levelVisited[0]);
    assertEquals(7, canvas.screenState);
    waitForScreen(8);
    assertEquals(1, canvas.currentLevel);
    waitForScreen(34);
    assertEquals(1, GameCanvas.currentMap);
    assertEquals(0, canvas.playerX);
    assertEquals(272, canvas.playerY);
    // Passing the door writes the save: the store named dbname holds one record.
    assertEquals(1, RecordStore.openRecordStore("dbname", false).getNumRecords());

    readDialog();
    // The player must first leave the arrival zone. Walking back into it from outside returns to
    // map 0 at x 384, y 320.
    hold(RIGHT, "out of the arrival zone", () -> canvas.playerX >= 20);
    hold(LEFT, "the arrival zone", () -> canvas.screenState != 34);
    waitForScreen(34);
    assertEquals(0, GameCanvas.currentMap);
    assertEquals(384, canvas.playerX);
    assertEquals(320, canvas.playerY);
    backToMainMenu();
    startNewGame();
    // A new game still starts at x 0, y 336 on map 0.
    assertEquals(0, canvas.playerX);
    assertEquals(336, canvas.playerY);
  }

  @Test
  public void continueResumesTheSavedLevelFromEitherMenu() throws Exception {
    startNewGame();
    betweenFrames(() -> {
      // Score and health are set before the door so that the save holds them. The score also
      // brings level 2.
      canvas.playerScore = 1234;
      canvas.playerHealth = 321;
    });
    waitUntil("the next level", () -> canvas.playerLevel == 2);
    walkToTheDoorOfMap0();
    waitForScreen(34);
    readDialog();
    betweenFrames(() -> {
      // These values are changed after the save, so Continue must not bring them back.
      canvas.playerScore = 5;
      canvas.playerHealth = 5;
    });
    backToMainMenu();

    selectMainMenuOption(1);
    press(SELECT);
    waitForScreen(56);
    waitForScreen(34);
    assertEquals(1, GameCanvas.currentMap);
    assertEquals(1234, canvas.playerScore);
    assertEquals(321, canvas.playerHealth);
    assertEquals(0, canvas.playerX);
    assertEquals(272, canvas.playerY);
    assertLevel2();

    // In-game menu option 1 also reloads the save, bringing a score of 5 back to 1234.
    betweenFrames(() -> canvas.playerScore = 5);
    press(LEFT_SOFT);
    waitForScreen(47);
    press(DOWN);
    press(SELECT);
    waitForScreen(34);
    assertEquals(1234, canvas.playerScore);
    assertLevel2();
  }

  @Test
  public void healthBelowZeroEndsTheGameWithContinueSelected() throws Exception {
    startNewGame();
    // With 10 health, a hit from kind 1 ends the game. Screen 36 shows, then the main menu with
    // option 1 selected.
    betweenFrames(() -> canvas.playerHealth = 10);
    moveBesidePlayer(monster(1), 12);
    readDialog();
    waitForScreen(36);
    waitForScreen(46);
    assertEquals(1, canvas.menuSelection);
  }
}
